/*
 * Exercises the reader pane of AccountsActivity against the server object from AppTestCase. It
 * covers registration checks, login failures, the session across an app restart, logout, password
 * reset and password change. openAccounts reaches the pane the way a user would, through the
 * library's login button, and stores the controller in accounts. The type, click and shown helpers
 * all read that controller, so openAccounts must come first in each test. Results come back in a
 * dialog, which dialogMessage reads and dialogButton closes before the next step.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The reader pane of the accounts screen: registration, login and logout, password reset and
 * change, against the stand-in's sign-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSignInTest extends AppTestCase {
    /**
     * Used both in the forms and in server lookups, so putReader and getReaderPassword refer to
     * the same reader the form sends.
     */
    private static final String EMAIL = "anna@example.org";
    /**
     * Seven characters, which is inside the 5 to 50 range that the length message is formatted
     * with.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Null until openAccounts runs; closeAccounts checks for null so that a test failing earlier
     * still tears down.
     */
    private ActivityController<AccountsActivity> accounts;

    @After
    public void closeAccounts() {
        if (accounts != null) accounts.pause().stop().destroy();
    }

    /** Opens the accounts screen from the library's login button, on the reader pane. */
    private AccountsActivity openAccounts() throws InterruptedException {
        LibraryActivity library = startLibrary();
        library.findViewById(R.id.actionbar_library_login).performClick();
        // setup takes the library's started intent through create, start and resume before the
        // reader button switches panes.
        accounts = Robolectric.buildActivity(AccountsActivity.class, shadowOf(library).getNextStartedActivity()).setup();
        accounts.get().findViewById(R.id.accounts_btn_reader).performClick();
        idle();
        return accounts.get();
    }

    /**
     * Sets the text directly, without key events or idling.
     */
    private void type(int id, String text) {
        ((EditText) accounts.get().findViewById(id)).setText(text);
    }

    private void click(int id) {
        accounts.get().findViewById(id).performClick();
        idle();
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so it tells which group of the
     * pane is visible.
     */
    private boolean shown(int id) {
        return accounts.get().findViewById(id).isShown();
    }

    /** Waits for a dialog and returns its message. */
    private String dialogMessage() throws InterruptedException {
        // Server answers come after the click returns, so the helper waits for a dialog before
        // reading it.
        waitFor(() -> shownDialog() != null);
        return ((TextView) shownDialog().findViewById(R.id.dialog_alert_message)).getText().toString();
    }

    private void dialogButton(int id) {
        shownDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Fills all three registration fields and sends them; the caller reads the outcome from a
     * dialog or from the form.
     */
    private void register(String password, String confirm) {
        type(R.id.fragment_accounts_reader_registration_email_et, EMAIL);
        type(R.id.fragment_accounts_reader_registration_password_et, password);
        type(R.id.fragment_accounts_reader_registration_password_confirmation_et, confirm);
        click(R.id.fragment_accounts_reader_register_send_btn);
    }

    /**
     * Checks the registration rules, a successful registration, and what happens when the reader
     * already exists.
     */
    @Test
    public void registrationChecksThePasswordsAndTheExistingReaderOffersLogin() throws Exception {
        AccountsActivity activity = openAccounts();
        click(R.id.fragment_accounts_reader_go_register_btn);

        // Both passwords are long enough but differ, so the mismatch error is expected.
        register(PASSWORD, "other1");
        assertEquals(activity.getString(R.string.accounts_toast_passwords_match_error), dialogMessage());
        dialogButton(R.id.dialog_alert_positive);
        // The passwords match but have three characters, below the minimum of 5 in the message.
        register("abc", "abc");
        assertEquals(activity.getString(R.string.accounts_reader_message_password_length, 5, 50), dialogMessage());
        dialogButton(R.id.dialog_alert_positive);

        register(PASSWORD, PASSWORD);
        EditText email = activity.findViewById(R.id.fragment_accounts_reader_registration_email_et);
        // Success clears the email field and enables it again; waiting for both means the request
        // has finished.
        waitFor(() -> email.getText().length() == 0 && email.isEnabled());
        assertEquals(PASSWORD, server.getReaderPassword(EMAIL));

        // Registering the same email again gives the already-exists message, and the pane then
        // moves from registration to the login group.
        register(PASSWORD, PASSWORD);
        assertEquals(activity.getString(R.string.reader_already_exists), dialogMessage());
        dialogButton(R.id.dialog_alert_positive);
        assertTrue(shown(R.id.fragment_accounts_reader_login_group));
        assertFalse(shown(R.id.fragment_accounts_reader_register_group));
    }

    @Test
    public void loginShowsTheAccountAndLogoutReturnsToTheLoginForm() throws Exception {
        server.putReader(EMAIL, PASSWORD);
        AccountsActivity activity = openAccounts();

        // A known email with a wrong password gives wrong_credentials; an unknown email, below,
        // gives reader_not_found and opens registration.
        type(R.id.fragment_accounts_reader_email_et, EMAIL);
        type(R.id.fragment_accounts_reader_password_et, "wrong1");
        click(R.id.fragment_accounts_reader_login_btn);
        assertEquals(activity.getString(R.string.wrong_credentials), dialogMessage());
        dialogButton(R.id.dialog_alert_positive);

        type(R.id.fragment_accounts_reader_email_et, "nobody@example.org");
        type(R.id.fragment_accounts_reader_password_et, PASSWORD);
        click(R.id.fragment_accounts_reader_login_btn);
        assertEquals(activity.getString(R.string.reader_not_found), dialogMessage());
        dialogButton(R.id.dialog_alert_positive);
        assertTrue(shown(R.id.fragment_accounts_reader_register_group));
        // recreate rebuilds the activity as a configuration change would, and the register group
        // must still be shown afterwards.
        accounts.recreate();
        idle();
        assertTrue(shown(R.id.fragment_accounts_reader_register_group));
        click(R.id.fragment_accounts_reader_go_login_btn);

        type(R.id.fragment_accounts_reader_email_et, EMAIL);
        type(R.id.fragment_accounts_reader_password_et, PASSWORD);
        click(R.id.fragment_accounts_reader_login_btn);
        waitFor(() -> shown(R.id.fragment_accounts_reader_account_section));
        assertFalse(shown(R.id.fragment_accounts_reader_login_section));
        assertEquals(EMAIL, ((TextView) accounts.get().findViewById(R.id.fragment_accounts_reader_login_tv)).getText().toString());
        assertTrue(App.getSession().isLoggedIn());

        // The app's process starts again: the same reader is signed in, with the same session,
        // which the server's logout takes.
        String token = App.getSession().getToken();
        // Runs the application's startup again; the session must come back with the same token.
        App.getInstance().onCreate();
        assertEquals(token, App.getSession().getToken());
        accounts.recreate();
        idle();
        assertTrue(shown(R.id.fragment_accounts_reader_account_section));
        // Logout asks for confirmation first, and the positive button sends it.
        click(R.id.fragment_accounts_reader_logout_btn);
        dialogButton(R.id.dialog_alert_positive);
        waitFor(() -> shown(R.id.fragment_accounts_reader_login_section));
        assertFalse(shown(R.id.fragment_accounts_reader_account_section));
        // After another startup nothing of the account returns: the reader is not logged in and
        // there is no token.
        App.getInstance().onCreate();
        assertFalse(App.getReaderAccount().isLoggedIn());
        assertNull(App.getSession().getToken());
    }

    @Test
    public void passwordResetShowsTheSentDialog() throws Exception {
        server.putReader(EMAIL, PASSWORD);
        AccountsActivity activity = openAccounts();
        type(R.id.fragment_accounts_reader_email_et, EMAIL);
        // Restore takes the email from the login form; the server's stored password must differ
        // from before.
        click(R.id.fragment_accounts_reader_restore_btn);
        assertEquals(activity.getString(R.string.accounts_toast_new_password_sent_to_email), dialogMessage());
        assertNotEquals(PASSWORD, server.getReaderPassword(EMAIL));
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndClosesTheSection() throws Exception {
        AccountsActivity activity = openAccounts();
        // The old password used below is PASSWORD, the one passed to signIn here.
        signIn(EMAIL, PASSWORD);
        CheckBox change = activity.findViewById(R.id.fragment_accounts_reader_change_password_checkbox);
        // Ticking the checkbox opens the change section; a successful save unticks it again.
        change.performClick();
        idle();

        type(R.id.fragment_accounts_reader_old_password_et, "wrong1");
        type(R.id.fragment_accounts_reader_new_password_et, "newpass");
        type(R.id.fragment_accounts_reader_new_password_confirm_et, "newpass");
        click(R.id.fragment_accounts_reader_new_password_btn);
        assertEquals(activity.getString(R.string.accounts_toast_save_password_incorrect), dialogMessage());
        dialogButton(R.id.dialog_alert_positive);

        // Only the old password is typed again, because the new fields still hold "newpass" from
        // the failed attempt.
        type(R.id.fragment_accounts_reader_old_password_et, PASSWORD);
        click(R.id.fragment_accounts_reader_new_password_btn);
        assertEquals(activity.getString(R.string.accounts_toast_save_password_success), dialogMessage());
        assertEquals("newpass", server.getReaderPassword(EMAIL));
        dialogButton(R.id.dialog_alert_positive);
        assertFalse(change.isChecked());
    }
}
