/*
 * Logs a reported exception as an Android warning under the tag ErrorReporter, with the category's
 * name as the message.
 */
package unnamed;

import android.util.Log;

/**
 * Reports errors to the log, under their category.
 */
public final class ErrorReporter {
    public enum ReportCategory {
        ErrorReport
    }

    private ErrorReporter() {
    }

    public static void report(ReportCategory category, ReportedException exception) {
        Log.w("ErrorReporter", category.name(), exception);
    }
}
