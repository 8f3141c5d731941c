/*
 * Defines a one-shot task outcome, with queries for its final state and per-state listeners that
 * each run on the executor given with them.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * A task that ends once: successful with a result, failed with an exception, or canceled. A
 * listener registered for the state it ends in runs on its executor, at once if the task has ended.
 */
public interface ResultTask<T> {
    boolean isComplete();

    boolean isSuccessful();

    boolean isCanceled();

    T getResult();

    Exception getException();

    void addOnSuccessListener(Executor executor, TaskListener listener);

    void addOnFailureListener(Executor executor, TaskListener listener);

    void addOnCanceledListener(Executor executor, TaskListener listener);
}
