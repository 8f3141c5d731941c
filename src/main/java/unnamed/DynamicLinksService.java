package unnamed;

import android.os.IInterface;

/**
 * The remote dynamic links service.
 */
public interface DynamicLinksService extends IInterface {
}
