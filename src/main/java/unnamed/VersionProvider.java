/*
 * A hosting screen implements this so that its fragments read the shown Version and check each
 * page before showing it.
 */
package unnamed;

import com.softproduct.mylbw.model.Version;

/**
 * Hands the version that a screen shows to its fragments.
 */
public interface VersionProvider {

    Version getVersion();

    /** Whether the version can show the 0-based page (a trial shows only some). */
    boolean isPageAvailable(int page);
}
