/*
 * Robolectric tests that drive the reader activity through its concurrent-reading paths: an owned
 * version, a refused slot request, no connection, a failed server call, and the manager's
 * countdown and end events. Each test opens the library through the base class, builds the reader
 * from the intent the library queued, and waits on the main looper for the dialog that path shows.
 * The reader's controller lives in the inherited reader field, so a test pauses, stops and
 * destroys one reader before opening the next. Manager events are fired by reaching its private
 * listener list through reflection.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.data.concurrentpaks.ConcurrentReadingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Concurrent reading in the reader: owned versions read without a slot; a version without a read
 * right asks the stand-in for one, which refuses, and the refusal, no connection or a failed call
 * end reading through their dialogs. The stand-in grants no slot, so the idle countdown and the end
 * of reading are driven through the manager's listeners, as its timer would.
 */
@RunWith(RobolectricTestRunner.class)
public class ConcurrentReadingActivityTest extends AppTestCase {
    /**
     * Kept across calls to openWithoutReadRight within one test, so a second reader starts from
     * the same library; null until the first call or a test's own startLibrary.
     */
    private LibraryActivity library;

    /**
     * The reader on version 2001, which is neither owned nor a trial, started before the main
     * looper runs. The library opens no such version; the reader's own starter does, as a switch
     * to another version would.
     */
    private ReaderActivity openWithoutReadRight() throws InterruptedException {
        // Starts the library only once; the no-connection test opens two readers, and both intents
        // come from this library's queue of started activities.
        if (library == null) library = startLibrary();
        ReaderActivity.startReader(2001, library);
        // The controller goes into the inherited reader field so callers can later pause, stop and
        // destroy it.
        reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(library).getNextStartedActivity())
                .create().start().postCreate(null).resume();
        return reader.get();
    }

    /**
     * The overlay is the parent of the progress-stage label, so its visibility covers the whole
     * waiting panel, not just the text.
     */
    private static View overlay(ReaderActivity activity) {
        return (View) activity.findViewById(R.id.progress_stage).getParent();
    }

    /**
     * Polls until a dialog is showing and contains the given text, then returns it; a different
     * dialog that shows first doesn't end the wait.
     */
    private static Dialog waitForDialog(String text) throws InterruptedException {
        waitFor(() -> shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), text) != null);
        return shownDialog();
    }

    /**
     * Reads the private listeners field of the app's ConcurrentReadingManager by reflection so
     * tests can fire its events directly; renaming that field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static List<ConcurrentReadingManager.Listener> managerListeners() throws Exception {
        Field listeners = ConcurrentReadingManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (List<ConcurrentReadingManager.Listener>) listeners.get(App.getConcurrentReadingManager());
    }

    /**
     * An owned download of 2002 opens with the overlay hidden and no dialog; then 2001 shows the
     * waiting overlay, sends one slot request, hides the overlay on refusal, and finishes on the
     * dialog's positive button.
     */
    @Test
    public void ownedVersionReadsWithoutSlotAndRefusedSlotReturnsToTheLibrary() throws Exception {
        library = startLibrary();
        putOwnedDownload(2002);
        ReaderActivity owned = openReader(2002);
        assertEquals(View.GONE, overlay(owned).getVisibility());
        assertNull(shownDialog());
        // The owned reader is torn down before openWithoutReadRight overwrites the reader field.
        reader.pause().stop().destroy();

        ReaderActivity activity = openWithoutReadRight();
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertEquals(activity.getString(R.string.concurrent_reading_waiting),
                ((TextView) activity.findViewById(R.id.progress_stage)).getText().toString());
        Dialog refused = waitForDialog(activity.getString(R.string.concurrent_reading_no_slots_available_dialog_message));
        // Comparing with List.of(2001L) also checks there was exactly one request, with no retry.
        assertEquals(List.of(2001L), server.getSlotRequests());
        assertEquals(View.GONE, overlay(activity).getVisibility());

        refused.findViewById(R.id.dialog_alert_positive).performClick();
        // Runs the click's posted work before isFinishing is read.
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Offline, the no-connection message appears without any request and its button finishes the
     * reader; online with the server stopped, the failed call's dialog, cancelled with back, sends
     * the user to the library with CLEAR_TOP.
     */
    @Test
    public void noConnectionEndsReadingAndOtherErrorsEndItWhenTheirDialogIsCancelled() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so the second half can restore it.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ReaderActivity offline = openWithoutReadRight();
        Dialog info = waitForDialog(offline.getString(R.string.concurrent_reading_no_connection_dialog_message));
        // An empty request list shows the connection check comes before any slot request.
        assertTrue(server.getSlotRequests().isEmpty());
        info.findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        assertTrue(offline.isFinishing());
        reader.pause().stop().destroy();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the server stopped the slot request fails, which leads to the server-not-available
        // message.
        server.stop();
        ReaderActivity failed = openWithoutReadRight();
        Dialog error = waitForDialog(failed.getString(R.string.server_not_available));
        // onBackPressed cancels the dialog instead of pressing a button, so this checks the cancel
        // path ends reading too.
        error.onBackPressed();
        idle();
        Intent libraryIntent = shadowOf(failed).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), libraryIntent.getComponent().getClassName());
        // The bitwise AND tests this flag alone, whatever other flags the intent carries.
        assertTrue((libraryIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Uses an owned reader because the server grants no slot; calling the listeners plays the role
     * of the manager's timer.
     */
    @Test
    public void idleCountdownShowsItsDialogAndReadingEndsInTheLibrary() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        // Every registered listener gets the event, so the test doesn't depend on which one the
        // reader added.
        for (ConcurrentReadingManager.Listener listener : managerListeners()) listener.onCountdown(30);
        idle();
        // The expected text is the countdown message formatted with the same 30 passed to
        // onCountdown.
        Dialog countdown = waitForDialog(activity.getString(R.string.concurrent_reading_countdown_dialog_message, 30));
        countdown.findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        assertFalse(countdown.isShowing());

        // onReadingEnded makes the reader start the library, which is checked through its next
        // started intent.
        for (ConcurrentReadingManager.Listener listener : managerListeners()) listener.onReadingEnded();
        idle();
        Intent libraryIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), libraryIntent.getComponent().getClassName());
    }
}
