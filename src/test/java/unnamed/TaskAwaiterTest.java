/*
 * Tests TaskAwaiter.await, which blocks until a task completes and then returns its result, throws
 * ExecutionException wrapping its failure, or throws CancellationException if it was canceled;
 * forResult and forException build tasks that are complete from the start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class TaskAwaiterTest {

    @Test
    public void awaitReturnsTheResultOfACompletedTask() throws Exception {
        assertEquals("token", TaskAwaiter.await(TaskAwaiter.forResult("token")));
    }

    @Test
    public void awaitThrowsTheExceptionOfAFailedTask() {
        IOException failure = new IOException("offline");
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> TaskAwaiter.await(TaskAwaiter.forException(failure)));
        assertSame(failure, e.getCause());
    }

    /**
     * The timeout fails the test rather than hanging it if await is never released.
     */
    @Test(timeout = 5000)
    public void awaitWaitsForTheTaskToComplete() throws Exception {
        CompletionSource<String> source = new CompletionSource<>();
        // The task is completed about 100 ms later on another thread, so await has to block until
        // the result arrives.
        later(() -> source.setResult("token"));
        assertEquals("token", TaskAwaiter.await(source.getTask()));
    }

    @Test(timeout = 5000)
    public void awaitIsReleasedWhenTheTaskIsCanceled() {
        ResultTaskImpl<String> task = new ResultTaskImpl<>();
        later(task::trySetCanceled);
        // A canceled task has neither result nor exception, and await reports it with
        // CancellationException.
        assertThrows(CancellationException.class, () -> TaskAwaiter.await(task));
    }

    /**
     * Runs the completion on a new thread after about 100 ms; an interrupted sleep is ignored, so
     * the completion runs anyway.
     */
    private static void later(Runnable completion) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            completion.run();
        }).start();
    }
}
