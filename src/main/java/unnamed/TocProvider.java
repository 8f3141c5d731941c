/*
 * Supplies the current version and its info to whatever shows its contents.
 */
package unnamed;

import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;

/**
 * Hands the table of contents of the version being read to the contents dialog.
 */
public interface TocProvider {

    Version getVersion();

    VersionInfo getVersionInfo();
}
