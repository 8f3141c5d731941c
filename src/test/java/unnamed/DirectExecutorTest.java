/*
 * Checks that DirectExecutor runs each task synchronously on the caller's thread; the thread is
 * recorded in a one-element array that the lambda can write to.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DirectExecutorTest {

    @Test
    public void executeRunsTheTaskOnTheCallingThread() {
        Thread[] ranOn = new Thread[1];
        new DirectExecutor().execute(() -> ranOn[0] = Thread.currentThread());
        assertSame(Thread.currentThread(), ranOn[0]);
    }
}
