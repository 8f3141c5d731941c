/*
 * A one-shot gate: the first execute sets done under the lock and calls the callback; every later
 * call returns at once.
 */
package unnamed;

/**
 * Handles an intent once, when it is first executed: after the library has loaded, or when the
 * screen stops, whichever comes first.
 */
public class PendingIntentTask {
    private final PendingIntentCallback callback;
    private boolean done;

    public PendingIntentTask(PendingIntentCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        // Called outside the lock, so a slow callback does not keep other callers waiting.
        callback.onReady();
    }
}
