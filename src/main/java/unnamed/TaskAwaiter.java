package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Helpers to await and create tasks.
 */
public final class TaskAwaiter {

    /**
     * Waits for a Task to complete and returns its result.
     *
     * @return the value returned by the task
     */
    public static <ResultT> ResultT await(ResultTask<ResultT> task)
            throws InterruptedException, ExecutionException {
        Checks.checkNotNull(task, "Task must not be null");
        // An already complete task returns at once, with no listener registered and no waiting.
        if (task.isComplete()) return getTaskResult(task);

        // Any listener releases the latch, so a failure or a cancel also wakes the waiting
        // thread. The result is then read in getTaskResult.
        AwaitLatch latch = new AwaitLatch(null);
        waitForCompletion(task, latch);
        latch.await();
        return getTaskResult(task);
    }

    /**
     * Creates a Task that is failed with the specified exception.
     *
     * @return a Task that is already failed with the exception specified
     * @param exception the exception that caused the task to fail
     */
    public static <ResultT> ResultTask<ResultT> forException(Exception exception) {
        // The task is returned already failed, so callers never observe it pending.
        CompletableTask<ResultT> source = new CompletableTask<>();
        source.setException(exception);
        return source;
    }

    /**
     * Creates a Task that is completed, with a result set to the specified value.
     *
     * @return a Task that is already completed with the value specified as its result
     * @param result the result to use for the task
     */
    public static <ResultT> ResultTask<ResultT> forResult(ResultT result) {
        CompletableTask<ResultT> source = new CompletableTask<>();
        source.setResult(result);
        return source;
    }

    /**
     * Returns result if task is successfully completed, throws CancellationException if it was
     * canceled and ExecutionException otherwise
     *
     * @return the task result
     */
    private static <ResultT> ResultT getTaskResult(ResultTask<ResultT> task) throws ExecutionException {
        // A failed task's exception is wrapped in ExecutionException. A successful task returns
        // its result even when that result is null.
        if (task.isSuccessful()) return task.getResult();
        if (task.isCanceled()) throw new CancellationException("Task is already canceled");
        throw new ExecutionException(task.getException());
    }

    /**
     * Registers the latch as success, failure and cancel listener of the task
     */
    private static void waitForCompletion(ResultTask<?> task, TaskListener latch) {
        // Three listeners are registered because the task ends in exactly one of three states.
        task.addOnSuccessListener(CallbackExecutors.DEFAULT, latch);
        task.addOnFailureListener(CallbackExecutors.DEFAULT, latch);
        task.addOnCanceledListener(CallbackExecutors.DEFAULT, latch);
    }

}
