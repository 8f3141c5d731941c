/*
 * Runtime exception whose single-string constructor may also send its message to ErrorReporter;
 * the format constructor builds its message with String.format and then takes that same path.
 */
package unnamed;

import java.util.Arrays;
import java.util.Random;

public class AppException extends RuntimeException {

    public static final Companion Companion = new Companion((ConstructorMarker)null);

    public AppException() {
    }

    public AppException(String message) {
        super(message);
        // nextInt(100) > 50 holds only for 51..99, which is 49 of 100 values, so about 49% of
        // non-null messages are reported, and only once AppSettings is initialized.
        if (message != null && AppSettings.isInitialized() && new Random().nextInt(100) > 50) {
            ErrorReporter.report(ErrorReporter.ReportCategory.ErrorReport, new ReportedException(message));
        }

    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(String fmt, Object... args) {
        // A call with only one string picks the String constructor, not this one, so no formatting
        // happens then.
        this(formatMessage(fmt, args));
    }

    private static String formatMessage(String fmt, Object... args) {
        Preconditions.checkNotNullParameter(args, "args");
        return fmt != null ? String.format(fmt, Arrays.copyOf(args, args.length)) : null;
    }

    public AppException(Throwable cause) {
        super(cause);
    }

    @Override
    public String toString() {
        String message = this.getMessage();
        return message != null ? message : "";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker $constructor_marker) {
            this();
        }
    }
}
