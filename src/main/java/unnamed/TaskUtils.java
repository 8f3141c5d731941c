/*
 * Static helper that blocks the calling thread until a ResultTask finishes, delegating to
 * TaskAwaiter.
 */
package unnamed;

import java.util.concurrent.ExecutionException;

/**
 * Blocking helpers for tasks.
 */
public final class TaskUtils {
    private TaskUtils() {
    }

    /** Waits for the task and returns its result; a failed task throws ExecutionException. */
    public static <T> T awaitResult(ResultTask<T> task) throws InterruptedException, ExecutionException {
        return TaskAwaiter.await(task);
    }
}
