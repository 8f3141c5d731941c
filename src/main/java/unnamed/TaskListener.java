/*
 * Callback run when a ResultTask reaches its registered state.
 */
package unnamed;

/**
 * Told that a ResultTask ended in the state it was registered for.
 */
public interface TaskListener {
    void onComplete();
}
