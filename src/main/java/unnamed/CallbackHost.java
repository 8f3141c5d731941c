/*
 * The static deliver lets package code hand a result to any host; it forwards the result to the
 * subclass's deliverResult.
 */
package unnamed;

/**
 * Receives results that a CallbackRunnable delivers.
 */
public abstract class CallbackHost {
    static void deliver(CallbackHost host, ResultHolder result) {
        host.deliverResult(result);
    }

    protected abstract void deliverResult(ResultHolder result);
}
