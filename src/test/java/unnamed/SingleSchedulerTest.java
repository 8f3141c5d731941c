/*
 * Tests SingleScheduler, an RxJava scheduler that runs work on a thread of its own: delayed work
 * from a worker runs on a thread whose name starts with RxSingleScheduler, direct scheduling runs
 * its task, and a disposed worker refuses new work and drops the work it had pending.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.reactivex.Scheduler;
import io.reactivex.internal.disposables.EmptyDisposable;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SingleSchedulerTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own scheduler.
     */
    private final SingleScheduler scheduler = new SingleScheduler();

    @Test
    public void workerRunsTasksOnTheSchedulerThread() throws Exception {
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        scheduler.createWorker().schedule(() -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
        }, 10, TimeUnit.MILLISECONDS);
        // Waiting on the latch with a timeout lets the other thread finish and fails the test if
        // it never does.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(thread.get().startsWith("RxSingleScheduler"));
    }

    @Test
    public void scheduleDirectRunsTheTask() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        scheduler.scheduleDirect(done::countDown, 0, TimeUnit.MILLISECONDS);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void disposedWorkerReportsItAndDropsItsTasks() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        Scheduler.Worker worker = scheduler.createWorker();
        // Scheduled 50 ms ahead so it is still pending when the worker is disposed.
        worker.schedule(() -> ran.set(true), 50, TimeUnit.MILLISECONDS);
        assertFalse(worker.isDisposed());

        worker.dispose();

        assertTrue(worker.isDisposed());
        // Scheduling on a disposed worker returns the shared EmptyDisposable and runs nothing.
        assertSame(EmptyDisposable.INSTANCE, worker.schedule(() -> ran.set(true)));
        // Sleeping well past the 50 ms delay shows the pending task was cancelled, not just late.
        Thread.sleep(150);
        assertFalse(ran.get());
    }
}
