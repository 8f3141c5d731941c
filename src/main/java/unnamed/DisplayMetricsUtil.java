/*
 * Maps the orientation in the context's current configuration to a mode: landscape gives 2, while
 * portrait or any other value gives 1.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The display mode of the reader's pages while its bars are shown: 1 in portrait, 2 in landscape.
 * Mode 0 is used while the bars are hidden.
 */
public class DisplayMetricsUtil {

    public static int getDisplayMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }
}
