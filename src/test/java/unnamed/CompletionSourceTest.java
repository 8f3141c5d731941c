/*
 * Tests CompletionSource, the writing side of a task: it completes its task once, with either a
 * result or an exception, and refuses every later attempt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class CompletionSourceTest {

    @Test
    public void theFirstCompletionWins() {
        CompletionSource<String> source = new CompletionSource<>();
        source.setResult("first");
        // After setResult, both try methods return false and leave the task's result as "first".
        assertFalse(source.trySetResult("second"));
        assertFalse(source.trySetException(new IOException()));
        assertTrue(source.getTask().isSuccessful());
        assertEquals("first", source.getTask().getResult());
    }

    @Test
    public void setExceptionFailsTheTask() {
        CompletionSource<String> source = new CompletionSource<>();
        IOException failure = new IOException();
        source.setException(failure);
        // A failed task counts as complete but not successful, and getException returns the very
        // exception that was passed in.
        assertTrue(source.getTask().isComplete());
        assertFalse(source.getTask().isSuccessful());
        assertSame(failure, source.getTask().getException());
    }
}
