/*
 * Holds the throwable that stopped an image from loading; it may be null.
 */
package unnamed;

/**
 * Why an image could not be loaded.
 */
public class FailReason {
    private final Throwable cause;

    public FailReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
