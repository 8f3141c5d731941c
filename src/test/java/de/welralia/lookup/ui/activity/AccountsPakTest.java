/*
 * Drives the accounts screen, opened from the library's login button, and checks its PAK pane. It
 * covers which pane shows for each access state, the checks that stop an activation before any
 * request, a refused activation, listing and logging off stored PAKs, and the dialogs raised when
 * the accounts service reports a refused PAK. openAccounts pauses the library controller once and
 * records that in libraryPaused. closeAccounts resumes it and resets the static Settings fields
 * after each test. Requests that reach the server are read back through server.getPakRequests as
 * strings such as "activate PAK-1".
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.Gson;
import com.softproduct.mylbw.model.Pak;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.fragment.LoginFailedFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AccessState;
import unnamed.Feature;
import unnamed.PasswordPolicy;
import unnamed.Settings;
import unnamed.SyncManager;

/**
 * The PAK pane of the accounts screen and the reactions of every screen to PAK events, against the
 * stand-in's licence server, which activates no PAK.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsPakTest extends AppTestCase {
    /**
     * Controller of the accounts screen currently open; openAccounts replaces it and closeAccounts
     * tears it down, so at most one screen is alive at a time.
     */
    private ActivityController<AccountsActivity> accounts;
    /**
     * Set once the library controller has been paused, so a second openAccounts does not pause it
     * again and closeAccounts resumes it exactly once.
     */
    private boolean libraryPaused;

    @After
    public void closeAccounts() {
        // Tears down the last accounts screen only if the test opened one.
        if (accounts != null) accounts.pause().stop().destroy();
        if (libraryPaused) controller.resume();
        // These Settings fields are static and outlive the test, so the values the tests change
        // (READER_REQUIRED, DISABLED) are put back to AVAILABLE and REQUIRED to keep later tests
        // independent.
        Settings.accessState = AccessState.AVAILABLE;
        Settings.passwordPolicy = PasswordPolicy.REQUIRED;
    }

    private AccountsActivity openAccounts() throws InterruptedException {
        // Reuses the library of an earlier call when controller is set, otherwise starts one; the
        // login button in its action bar is what starts the accounts screen.
        LibraryActivity library = controller != null ? controller.get() : startLibrary();
        library.findViewById(R.id.actionbar_library_login).performClick();
        // Pauses the library as leaving it for another screen would, but only on the first call.
        if (!libraryPaused) controller.pause();
        libraryPaused = true;
        // A second call, as in the password-policy part of a test, destroys the earlier screen
        // before building the new one.
        if (accounts != null) accounts.pause().stop().destroy();
        // getNextStartedActivity takes the intent that the login click queued, so the accounts
        // screen gets the same intent a real start would give it.
        accounts = Robolectric.buildActivity(AccountsActivity.class, shadowOf(library).getNextStartedActivity()).setup();
        return accounts.get();
    }

    private void click(int id) {
        // idle runs after every click, before callers read the screen.
        accounts.get().findViewById(id).performClick();
        idle();
    }

    private String title() {
        // The pane's name is read from the custom action bar view, not from the activity title.
        return ((TextView) accounts.get().requireActionBar().getCustomView()
                .findViewById(R.id.actionbar_accounts_title)).getText().toString();
    }

    private boolean shown(int fragmentId) {
        // A missing fragment for the id throws a NullPointerException, so the test fails instead
        // of seeing false.
        return accounts.get().getSupportFragmentManager().findFragmentById(fragmentId).isVisible();
    }

    /**
     * Fills both PAK fields and taps login; an empty password is passed as is so the empty-field
     * check can be reached.
     */
    private void activate(String login, String password) {
        ((EditText) accounts.get().findViewById(R.id.fragment_accounts_pak_login_et)).setText(login);
        ((EditText) accounts.get().findViewById(R.id.fragment_accounts_pak_password_et)).setText(password);
        click(R.id.fragment_accounts_pak_login_btn);
    }

    private static Dialog waitForDialog(String text) throws InterruptedException {
        // Waits until a shown dialog's decor view contains the text, because these dialogs appear
        // only after the click's work has run.
        waitFor(() -> shownDialog() != null && findText(shownDialog().getWindow().getDecorView(), text) != null);
        return shownDialog();
    }

    private static void putPak(String json) {
        // Saves a PAK straight to the database, parsed by Gson from single-quoted JSON, so the
        // screen lists it without any activation request.
        App.getDatabase().save(new Gson().fromJson(json, Pak.class));
    }

    @Test
    public void openAccountsShowsThePaneByAccessAndSwitchesPanes() throws Exception {
        // With the default AVAILABLE access, the PAK pane is the first one shown.
        AccountsActivity screen = openAccounts();
        assertTrue(shown(R.id.fragment_pak_accounts));
        assertEquals(screen.getString(R.string.accounts_pak_title), title());

        click(R.id.accounts_btn_reader);
        assertTrue(shown(R.id.fragment_reader_accounts));
        assertEquals(screen.getString(R.string.accounts_reader_title), title());
        click(R.id.accounts_menu_privacy);
        assertTrue(shown(R.id.fragment_privacy));
        assertEquals(screen.getString(R.string.accounts_privacy), title());

        // Back from the accounts screen starts the library activity, which is read from the next
        // started intent.
        screen.onBackPressed();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), back.getComponent().getClassName());

        // Without a signed-in reader a reader-only access offers no PAK pane.
        Settings.accessState = AccessState.READER_REQUIRED;
        // Opening again builds a new screen that reads the changed access state.
        openAccounts();
        assertTrue(shown(R.id.fragment_reader_accounts));
        assertEquals(View.GONE, accounts.get().findViewById(R.id.accounts_btn_pak).getVisibility());
    }

    @Test
    public void pakActivationIsRefusedWithAnErrorAndTheFormUnlocks() throws Exception {
        AccountsActivity screen = openAccounts();
        // The server activates no PAK, so exactly one request is sent and the wrong-credentials
        // dialog follows.
        activate("PAK-1", "secret");
        Dialog error = waitForDialog(screen.getString(R.string.wrong_credentials));
        assertEquals(List.of("activate PAK-1"), server.getPakRequests());
        // After the failure the login button is enabled again, and nothing is kept: no PAK in the
        // library and no PAK login credentials.
        assertTrue(screen.findViewById(R.id.fragment_accounts_pak_login_btn).isEnabled());
        assertTrue(App.getLibrary().getPaks().isEmpty());
        assertNull(App.getAccounts().findCredentials(unnamed.Accounts.Credentials.Action.LOGIN,
                unnamed.Accounts.Credentials.Target.PAK));
        error.dismiss();
    }

    /** Empty fields, a PAK stored already (any case), offline and a declined binding send nothing. */
    @Test
    public void checksBeforeTheRequestSendNothing() throws Exception {
        // A stored PAK with login 'abc' makes the later "ABC" attempt hit the already-activated
        // check, so the comparison ignores case.
        putPak("{login: 'abc', password: 'p', isValid: true, isActivated: true}");
        AccountsActivity screen = openAccounts();
        activate("PAK-1", "");
        // Each dialog is dismissed before the next attempt, so waitForDialog cannot match the
        // previous one.
        waitForDialog(screen.getString(R.string.accounts_pak_message_empty_credentials)).dismiss();
        activate("ABC", "p");
        waitForDialog(screen.getString(R.string.pak_already_activated)).dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here and restored after the offline check, so the later
        // steps run online.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activate("PAK-1", "secret");
        waitForDialog(screen.getString(R.string.offline)).dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // With READER_PAKS enabled the screen first asks to bind the PAK to a reader; the negative
        // button ends the attempt.
        App.getConfig().enable(Feature.READER_PAKS);
        activate("PAK-1", "secret");
        waitForDialog(screen.getString(R.string.accounts_dialog_confirm_pakreader_bind_activate))
                .findViewById(R.id.dialog_alert_negative).performClick();
        idle();
        // None of the four attempts reached the server.
        assertTrue(server.getPakRequests().isEmpty());

        // Without a password policy the password field is gone and a login alone is enough.
        Settings.passwordPolicy = PasswordPolicy.DISABLED;
        // A new screen is opened because the password field's visibility follows the policy in
        // force when the screen is built.
        screen = openAccounts();
        assertEquals(View.GONE, screen.findViewById(R.id.accounts_pak_password_container).getVisibility());
        activate("PAK-1", "");
        waitForDialog(screen.getString(R.string.accounts_dialog_confirm_pakreader_bind_activate))
                .findViewById(R.id.dialog_alert_positive).performClick();
        waitFor(() -> server.getPakRequests().equals(List.of("activate PAK-1")));
    }

    /** The PAK rows as shown: each login, with " ..." while the row shows progress. */
    private List<String> rows() {
        ViewGroup list = accounts.get().findViewById(R.id.fragment_accounts_pak_list);
        // The list is laid out first so that its row views exist as children.
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.view_account_name_text)).getText()
                    + (row.findViewById(R.id.view_account_progress).isShown() ? " ..." : ""));
        }
        return rows;
    }

    /** Taps the log-off button of the PAK's row and confirms. */
    private void logOff(String login) throws InterruptedException {
        // findText must match the login, or item is null; the loop then climbs the parents up to
        // the row that holds the disassociate button.
        View item = findText(accounts.get().findViewById(R.id.fragment_accounts_pak_list), login);
        while (item.findViewById(R.id.view_account_disassociate) == null) item = (View) item.getParent();
        item.findViewById(R.id.view_account_disassociate).performClick();
        // The warning text is formatted with the login, so waiting for it also proves the tapped
        // row was the right one.
        waitForDialog(accounts.get().getString(R.string.warning_pak_logoff, login))
                .findViewById(R.id.dialog_alert_positive).performClick();
    }

    @Test
    public void storedPaksAreListedAndLoggedOffAfterConfirmation() throws Exception {
        // The PAKs are stored in reverse order, yet the rows come out sorted by login: PAK-1,
        // PAK-2, PAK-3.
        for (String login : new String[] {"PAK-3", "PAK-2", "PAK-1"}) {
            putPak("{login: '" + login + "', password: 'p', isValid: true, isActivated: true}");
        }
        AccountsActivity screen = openAccounts();
        assertEquals(List.of("PAK-1", "PAK-2", "PAK-3"), rows());
        logOff("PAK-3");
        waitFor(() -> App.getLibrary().getPaks().size() == 2);
        assertEquals(List.of("PAK-1", "PAK-2"), rows());
        // The log-off is tapped while this thread holds the server's monitor, and the rows are
        // read before the monitor is released.
        synchronized (server) {
            // While the next log-off waits for the server, its row shows progress.
            logOff("PAK-1");
            assertEquals(List.of("PAK-1 ...", "PAK-2"), rows());
        }
        // Once the monitor is released, the deactivation finishes and one PAK is left.
        waitFor(() -> App.getLibrary().getPaks().size() == 1);
        logOff("PAK-2");
        waitFor(() -> App.getLibrary().getPaks().isEmpty());
        // Requests are recorded in the order of the log-offs, not the order of the rows.
        assertEquals(List.of("deactivate PAK-3", "deactivate PAK-1", "deactivate PAK-2"), server.getPakRequests());
        // With no PAKs left, the login-status section is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_accounts_pak_login_status_section).getVisibility());
    }

    @Test
    public void screensReactToTheDeviceLimitAndAnExpiredSession() throws Exception {
        AccountsActivity screen = openAccounts();
        Pak pak = new Gson().fromJson("{login: 'PAK-3', password: 'p'}", Pak.class);
        // The refusal is raised directly on the accounts service, with no request; the
        // device-limit code makes the screen show LoginFailedFragment.
        App.getAccounts().notifyPakRefused(pak, "limit.of.mac.was.exceeded");
        idle();
        LoginFailedFragment failed = (LoginFailedFragment) screen.getSupportFragmentManager().findFragmentByTag(LoginFailedFragment.TAG);
        // Its positive button opens the gadgets screen with the refused PAK's login as
        // EXTRA_ACCOUNT_NAME.
        failed.getDialog().findViewById(R.id.dialog_alert_positive).performClick();
        Intent gadgets = shadowOf(screen).getNextStartedActivity();
        assertEquals(GadgetsActivity.class.getName(), gadgets.getComponent().getClassName());
        assertEquals("PAK-3", gadgets.getStringExtra("EXTRA_ACCOUNT_NAME"));

        // A PAK bound to another reader asks for the binding; without a live session the user is
        // sent to log in again.
        App.getSession().setToken("gone");
        // Even with a dead token, the bind request is sent once; the expired-session dialog then
        // clears the token and starts the accounts screen again.
        App.getAccounts().notifyPakRefused(pak, "pak.is.bound.to.other.reader.account");
        waitForDialog(screen.getString(R.string.session_expired)).findViewById(R.id.dialog_alert_positive).performClick();
        assertEquals(List.of("bind PAK-3"), server.getPakRequests());
        assertNull(App.getSession().getToken());
        assertEquals(AccountsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Signed in, the licence server keeps the PAK with the other reader.
        signIn("anna@example.org", "secret1");
        // Signed in, the same refusal sends a second bind, which is refused and shown as bound to
        // another reader account.
        App.getAccounts().notifyPakRefused(pak, "pak.is.bound.to.other.reader.account");
        waitForDialog(screen.getString(R.string.pak_is_bound_to_other_reader_account));
        assertEquals(List.of("bind PAK-3", "bind PAK-3"), server.getPakRequests());
    }

    @Test
    public void versionSyncEndsOnceWithoutNotices() throws Exception {
        startLibrary();
        AtomicInteger ended = new AtomicInteger();
        // Counts every completion the sync manager reports.
        SyncManager.Listener counter = new SyncManager.Listener() {
            @Override
            public void onSyncCompleted() {
                ended.incrementAndGet();
            }
        };
        App.getSyncManager().addListener(counter);
        App.getSyncManager().syncVersions();
        waitFor(() -> ended.get() == 1);
        // An extra 300 ms followed by idle gives a late second completion time to be counted
        // before the exactly-once check.
        Thread.sleep(300);
        idle();
        assertEquals(1, ended.get());
        // The version sync leaves no read-right notifications.
        assertTrue(App.getSyncManager().getReadRightNotifications().isEmpty());
        App.getSyncManager().removeListener(counter);
    }
}
