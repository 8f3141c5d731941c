/*
 * Checks that CallbackRunnable, when run, hands the very ResultHolder it was built with to its
 * host's deliverResult, which is captured through an overridden hook instead of a mock.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class CallbackRunnableTest {
    @Test
    public void runDeliversTheResultToTheHost() {
        AtomicReference<ResultHolder> delivered = new AtomicReference<>();
        CallbackHost host = new CallbackHost() {
            @Override
            protected void deliverResult(ResultHolder result) {
                delivered.set(result);
            }
        };
        ResultHolder result = new ResultHolder() { };

        // run is called directly on this thread, so the delivery must have happened by the time it
        // returns for the assertion below to hold.
        new CallbackRunnable(host, result).run();

        assertSame(result, delivered.get());
    }
}
