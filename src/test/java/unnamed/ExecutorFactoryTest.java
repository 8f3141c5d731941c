/*
 * Checks that ExecutorFactory.createExecutor returns an executor that runs its work on a thread
 * other than the caller's.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecutorFactoryTest {

    @Test
    public void createdExecutorRunsTasksOnAnotherThread() throws Exception {
        CompletableFuture<Thread> ranOn = new CompletableFuture<>();
        ExecutorFactory.createExecutor().execute(() -> ranOn.complete(Thread.currentThread()));
        // get waits at most five seconds, so a task that never runs fails the test with a timeout
        // instead of hanging it.
        assertNotSame(Thread.currentThread(), ranOn.get(5, TimeUnit.SECONDS));
    }
}
