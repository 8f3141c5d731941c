/*
 * Runs SplashActivity on its own under Robolectric and moves the paused main looper's clock by
 * hand. The first test moves the clock 1500 ms and checks that nothing has started yet. It then
 * adds 500 ms and expects a LibraryActivity intent that carries the launch data and the news id
 * extra. The second test sets external storage to unknown before create, and expects the storage
 * toast and a finishing splash.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.feuertrutz.brandschutzatlas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: the splash opens the library after two seconds, and closes without external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensTheLibraryAfterTwoSecondsWithTheLinkAndExtras() {
        // Both the link and the long extra must be copied onto the library intent.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("lookup://group/abc"))
                .putExtra("ARG_NEWS_ID", 501L);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Peeking does not consume the queue, so the later getNextStartedActivity still sees the
        // start.
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());

        // The added 500 ms makes 2000 ms in total, and that is when the library start must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launch.getData(), next.getData());
        assertEquals(501L, next.getLongExtra("ARG_NEWS_ID", -1));
    }

    @Test
    public void withoutExternalStorageShowsTheToastAndCloses() {
        // Robolectric gives no external files folder while the state is unknown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);

        // Only create is run, and the toast and finishing are already expected at that point.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_storage_unavailable),
                ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
