/*
 * Holds static intent helpers; canResolve lets callers check before startActivity, which would
 * otherwise throw ActivityNotFoundException when no activity matches.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Helpers for intents.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Whether some activity can handle the intent. */
    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
