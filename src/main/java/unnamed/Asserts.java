/*
 * checkNotNull logs an error together with a new NullPointerException, which carries the caller's
 * stack trace, and then returns normally.
 */
package unnamed;

import android.util.Log;

/**
 * Checks that log what should not happen instead of stopping the app.
 */
public class Asserts {
    private static final String TAG = "Asserts";

    public static void checkNotNull(Object value) {
        if (value == null) {
            Log.e(TAG, "unexpected null", new NullPointerException());
        }
    }
}
