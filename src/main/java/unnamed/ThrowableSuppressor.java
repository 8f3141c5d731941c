package unnamed;

/**
 * Records a throwable as suppressed by the failure cause.
 */
public class ThrowableSuppressor extends ThrowableStrategy {

    /**
     * Adds the exception to the cause as a suppressed throwable.
     *
     * @param cause     the original failure cause
     * @param exception the exception to add as suppressed to the cause
     */
    @Override
    public void suppress(Throwable cause, Throwable exception) {
        // Both must be non-null and distinct, as Throwable.addSuppressed rejects a throwable
        // suppressing itself.
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(exception, "exception");
        cause.addSuppressed(exception);
    }
}
