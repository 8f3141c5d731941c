package unnamed;

/**
 * Receives results that a CallbackRunnable delivers.
 */
public abstract class CallbackHost {
    static void access$12700(CallbackHost host, ResultHolder result) {
        host.deliverResult(result);
    }

    protected abstract void deliverResult(ResultHolder result);
}
