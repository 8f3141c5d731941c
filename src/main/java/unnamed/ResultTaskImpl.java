/*
 * Implements ResultTask with a lock on the task itself. The owner ends the task once through one
 * of the set or trySet methods, and listeners wait in a list until then. Completion records the
 * state, result and exception, then runs the waiting registrations for the reached state on their
 * executors; the others are dropped. A listener added after completion runs at once if its state
 * matches, and otherwise never runs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The ResultTask that its owner completes. The first set or trySet call wins; a later set call
 * throws IllegalStateException and a later trySet call returns false.
 */
class ResultTaskImpl<T> implements ResultTask<T> {

    /**
     * A null state means not yet complete.
     */
    private enum State { SUCCEEDED, FAILED, CANCELED }

    /**
     * Registrations waiting for completion; guarded by this and emptied when the task ends.
     */
    private final List<Registration> registrations = new ArrayList<>();
    private State state;
    private T result;
    private Exception exception;

    @Override
    public synchronized boolean isComplete() {
        return state != null;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return state == State.SUCCEEDED;
    }

    @Override
    public synchronized boolean isCanceled() {
        return state == State.CANCELED;
    }

    @Override
    public synchronized T getResult() {
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    @Override
    public void addOnSuccessListener(Executor executor, TaskListener listener) {
        addListener(State.SUCCEEDED, executor, listener);
    }

    @Override
    public void addOnFailureListener(Executor executor, TaskListener listener) {
        addListener(State.FAILED, executor, listener);
    }

    @Override
    public void addOnCanceledListener(Executor executor, TaskListener listener) {
        addListener(State.CANCELED, executor, listener);
    }

    void setResult(T result) {
        if (!trySetResult(result)) throw new IllegalStateException("Task is already complete");
    }

    void setException(Exception e) {
        if (!trySetException(e)) throw new IllegalStateException("Task is already complete");
    }

    boolean trySetResult(T result) {
        return complete(State.SUCCEEDED, result, null);
    }

    boolean trySetException(Exception e) {
        return complete(State.FAILED, null, e);
    }

    boolean trySetCanceled() {
        return complete(State.CANCELED, null, null);
    }

    private void addListener(State on, Executor executor, TaskListener listener) {
        // The check and the add happen under the same lock as complete, so a listener is either in
        // the list when complete copies it or sees the final state. It is never lost or run twice.
        synchronized (this) {
            if (state == null) {
                registrations.add(new Registration(on, executor, listener));
                return;
            }
            if (state != on) return;
        }
        // Runs outside the lock, so the lock is not held while executor or listener code runs.
        executor.execute(listener::onComplete);
    }

    private boolean complete(State end, T result, Exception exception) {
        List<Registration> toRun;
        synchronized (this) {
            // Only the first completion wins; later ones return false and change nothing, so the
            // result and exception keep their first values.
            if (state != null) return false;
            this.state = end;
            this.result = result;
            this.exception = exception;
            // The list is copied and cleared under the lock, and the executors are called only
            // after the lock is released.
            toRun = new ArrayList<>(registrations);
            registrations.clear();
        }
        for (Registration r : toRun) {
            // E.g. a task with one success and one failure registration that fails runs only the
            // failure listener; the success one is discarded with the list.
            if (r.on == end) r.executor.execute(r.listener::onComplete);
        }
        return true;
    }

    private static final class Registration {
        final State on;
        final Executor executor;
        final TaskListener listener;

        Registration(State on, Executor executor, TaskListener listener) {
            this.on = on;
            this.executor = executor;
            this.listener = listener;
        }
    }
}
