/*
 * Covers the library's start when a reader is signed in, the progress overlay, and the language
 * choice. Tests set the static Settings.connectionType to NONE to make the device look offline,
 * and goOnline sets it back after each one. startWithReader signs in, goes offline and starts the
 * activity, then checks that the consent dialog names the reader's address. One test does its
 * checks while holding the server object's monitor and waits for the load only after releasing it.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ConnectionType;
import unnamed.DeviceUtils;
import unnamed.ErrorInfo;
import unnamed.LibraryUpdateState;
import unnamed.LocaleUtils;
import unnamed.ReadRightsListener;
import unnamed.Settings;

/**
 * The library's settings paths: the account consent before the first load, the progress overlay
 * while the library updates, and the user's language.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySettingsTest extends AppTestCase {
    /**
     * Used for sign-in and expected word for word in the consent message.
     */
    private static final String READER = "reader@example.org";

    /**
     * The connection type is static and outlives a test, so it is reset after every test,
     * including ones that fail.
     */
    @After
    public void goOnline() {
        Settings.connectionType = ConnectionType.WIFI;
    }

    /**
     * A reader is signed in and the device is offline, so the library checks the account state
     * without an account sync; it asks for consent.
     */
    private LibraryActivity startWithReader() throws Exception {
        signIn(READER, "secret1");
        Settings.connectionType = ConnectionType.NONE;
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        // The consent dialog is read straight after setup with no wait, so it must already be
        // shown when setup returns.
        TextView message = shownDialog().findViewById(R.id.dialog_alert_message);
        assertEquals(controller.get().getString(R.string.library_dialog_message_confirm_pak_account_connection, READER),
                message.getText().toString());
        return controller.get();
    }

    @Test
    public void proceedAcceptsTheAccountConnectionAndLoadsTheLibrary() throws Exception {
        LibraryActivity activity = startWithReader();
        // Proceed accepts the connection; the list loading and the saved acceptance are both
        // checked.
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();

        RecyclerView list = activity.findViewById(R.id.activity_library_grid);
        waitFor(() -> shownTitles(list).containsAll(TITLES));
        assertTrue(DeviceUtils.isAccountConnectionAccepted());
    }

    /** Online, the account sync and the version sync each check the account state: one question. */
    @Test
    public void onlineTheQuestionIsAskedOnceAndGoneAfterProceed() throws Exception {
        signIn(READER, "secret1");
        // Every answer counts, success or failure, so the count reaches two once both paths have
        // checked the account.
        AtomicInteger checks = new AtomicInteger();
        App.getAccountService().addReadRightsListener(new ReadRightsListener() {
            public void onReadRightsChecked(boolean hasReadRights) { checks.incrementAndGet(); }
            public void onRequestFailed(ErrorInfo errorInfo) { checks.incrementAndGet(); }
            public void onSyncStateChanged(boolean isSyncingAnnotations) {}
        });
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        // Both checks finish before the tap, so each path had its chance to open a question; none
        // may remain showing afterwards.
        waitFor(() -> checks.get() == 2);
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        waitFor(() -> shownTitles(controller.get().findViewById(R.id.activity_library_grid)).containsAll(TITLES));
        // Checks every dialog shown so far, so a second consent question left open would fail
        // here.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Cancel logs the reader out; while that runs the library neither asks again nor loads. */
    @Test
    public void cancelLogsTheReaderOutAndThenTheLibraryLoads() throws Exception {
        LibraryActivity activity = startWithReader();
        // The cancel, the pause and resume, and all checks up to the closing brace run while the
        // test holds the server object's monitor.
        synchronized (server) {
            shownDialog().findViewById(R.id.dialog_alert_negative).performClick();
            idle();
            assertNull(shownDialog());
            // A pause and resume while the logout runs must neither bring the question back nor
            // start the library update.
            controller.pause().resume();
            idle();
            assertNull(shownDialog());
            assertFalse(DeviceUtils.isAccountConnectionAccepted());
            assertEquals(LibraryUpdateState.Status.IDLE, App.getServices().getLibraryUpdateState().getState());
        }
        waitFor(() -> shownTitles(activity.findViewById(R.id.activity_library_grid)).containsAll(TITLES));
        // After the logout completes, the reader is logged out and the library has loaded without
        // asking again.
        assertFalse(App.getReaderAccount().isLoggedIn());
        assertNull(shownDialog());
    }

    /**
     * The overlay's text is set only when it is shown, so after the update it tells that the
     * overlay showed the library update; by then it is hidden again.
     */
    @Test
    public void progressOverlayShowsTheLibraryUpdateAndHidesAfterwards() throws Exception {
        LibraryActivity activity = startLibrary();
        TextView stage = activity.findViewById(R.id.progress_stage);
        // The overlay is the stage text's parent; once it is hidden, the text still holds the
        // message it was last shown with.
        waitFor(() -> !((View) stage.getParent()).isShown());
        assertEquals(activity.getString(R.string.library_update_in_progress), stage.getText().toString());
    }

    /**
     * The saved language is one the resources lack, so none is checked; choosing English saves it
     * and the library is made again in English.
     */
    @Test
    public void userSettingsSaveTheChosenLanguageAndRecreateTheScreen() throws Exception {
        // French is saved before start, and the locale then reports fr although the chooser offers
        // only English.
        DeviceUtils.saveLanguage("fr");
        LibraryActivity activity = startLibrary();
        assertEquals("fr", LocaleUtils.getLocale(activity.getResources()).getLanguage());

        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_library_user_settings).performClick();
        idle();
        ListView languages = ((AlertDialog) shownDialog()).getListView();
        // The chooser has a single row, and with fr saved no row is checked.
        assertEquals(1, languages.getAdapter().getCount());
        assertEquals("English", languages.getAdapter().getItem(0));
        assertEquals(ListView.INVALID_POSITION, languages.getCheckedItemPosition());

        // performItemClick needs a row view, so the adapter builds one for position 0.
        languages.performItemClick(languages.getAdapter().getView(0, null, languages), 0, 0);
        idle();
        assertEquals("en", DeviceUtils.getSavedLanguage());
        // Choosing a language recreates the activity: the controller now holds a new instance,
        // whose resources use English.
        assertNotSame(activity, controller.get());
        assertEquals("en", LocaleUtils.getLocale(controller.get().getResources()).getLanguage());
    }
}
