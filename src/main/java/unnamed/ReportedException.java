/*
 * A checked exception that only carries the message of a reported error.
 */
package unnamed;

/**
 * Carries the message of an error that is being reported.
 */
public class ReportedException extends Exception {
    public ReportedException(String message) {
        super(message);
    }
}
