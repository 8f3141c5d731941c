/*
 * Checks that ThrowableSuppressor.suppress attaches the second exception to the first as a
 * suppressed one, as Throwable.addSuppressed does, and that a null second exception throws
 * NullPointerException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ThrowableSuppressorTest {
    @Test
    public void addsTheExceptionAsSuppressed() {
        Exception cause = new Exception("write failed");
        Exception close = new Exception("close failed");

        new ThrowableSuppressor().suppress(cause, close);

        // The suppressed array holds exactly the close failure and nothing else.
        assertArrayEquals(new Throwable[] {close}, cause.getSuppressed());
        assertThrows(NullPointerException.class, () -> new ThrowableSuppressor().suppress(cause, null));
    }
}
