/*
 * Verifies that ChangeObserver does not run its callback inside dispatchChange but posts it to the
 * Handler it was given, so the callback runs later on that Handler's looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChangeObserverTest {
    @Test
    public void changeIsPostedToTheHandler() {
        AtomicInteger changes = new AtomicInteger();
        ChangeObserver observer = new ChangeObserver(changes::incrementAndGet, new Handler(Looper.getMainLooper()));

        observer.dispatchChange(true);
        // Nothing has run yet: the callback is waiting in the main looper's queue.
        assertEquals(0, changes.get());

        // Idling the main looper runs the queued message, which raises the count to one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
    }
}
