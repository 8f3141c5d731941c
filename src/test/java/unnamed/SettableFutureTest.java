/*
 * Tests SettableFuture, a future completed from outside: setFuture makes it follow another
 * future's outcome, and setException fails it so that get throws ExecutionException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class SettableFutureTest {

    @Test
    public void setFutureTakesTheOtherFuturesValue() throws Exception {
        SettableFuture<String> future = SettableFuture.create();
        SettableFuture<String> source = SettableFuture.create();
        future.setFuture(source);
        // Linking alone does not complete it; it finishes only when the source does, and then with
        // the source's value.
        assertFalse(future.isDone());
        source.set("done");
        assertEquals("done", future.get());
    }

    @Test
    public void setExceptionFailsTheFuture() {
        SettableFuture<String> future = SettableFuture.create();
        IOException failure = new IOException();
        future.setException(failure);
        ExecutionException e = assertThrows(ExecutionException.class, future::get);
        // get wraps the failure, and the cause is the same IOException instance that was set.
        assertSame(failure, e.getCause());
    }
}
