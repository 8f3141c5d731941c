/*
 * Drives the reader account screen: a login or registration form, a RABRS login section, or a
 * logged-in account section with logout and password change. Button and keyboard actions check
 * their inputs locally and then pass requests to App.getAccounts(). Results come back later
 * through the Accounts.Listener, ReaderCallbacks.Listener and provider adapter callbacks, which
 * rebuild the screen with refreshAll or forward to the shared Callbacks helpers. refreshAll works
 * out which inputs are enabled from the pending Credentials entries that Accounts reports. The
 * login/registration mode lives in ReaderLoginViewModel, created in onCreate and observed from
 * onViewCreated. Listeners are added in onStart and onResume and removed in onStop and onPause.
 */
package de.welralia.lookup.ui.fragment.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.ReaderProvider;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.fragment.LoginFailedFragment;
import de.welralia.lookup.ui.fragment.base.BaseFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.Accounts;
import unnamed.Accounts.Credentials;
import unnamed.AlertDialogBuilder;
import unnamed.BrowserUtils;
import unnamed.Callbacks;
import unnamed.DeviceUtils;
import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.Feature;
import unnamed.KeyboardUtils;
import unnamed.LoginSystem;
import unnamed.ProviderAdapter;
import unnamed.ReaderCallbacks;
import unnamed.ReaderSession;
import unnamed.Settings;

/**
 * Displays Reader tab content.
 */
public class AccountsReaderFragment extends BaseFragment implements
        View.OnClickListener, TextView.OnEditorActionListener,
        Accounts.Listener, ProviderAdapter.Listener, RabrsAuthFragment.AuthCallback {
    public static final String TAG = AccountsReaderFragment.class.getSimpleName();

    /**
     * Checkbox allowing to change password for PakReader account.
     */
    private CheckBox changePasswordCheckBox;
    /**
     * Section changing password for PakReader account.
     */
    private ViewGroup changePasswordContent;
    /**
     * Section with the change password checkbox, shown for local accounts.
     */
    private View changePasswordSection;
    /**
     * Input for PakReader account email.
     */
    private EditText emailField;
    /**
     * Input for PakReader account password.
     */
    private EditText passwordField;
    /**
     * EditText for old password.
     */
    private EditText oldPasswordField;
    /**
     * EditText for new password.
     */
    private EditText newPasswordField;
    /**
     * EditText for new password confirmation.
     */
    private EditText newPasswordConfirmField;
    /**
     * Button to change password.
     */
    private View newPasswordButton;
    /**
     * Button to restore account password.
     */
    private View restoreButton;
    /**
     * Button to login to account.
     */
    private View loginButton;
    /**
     * Button to start RABRS authentication.
     */
    private View rabrsLoginButton;
    /**
     * Icon of the logged in account; opens the gadgets screen.
     */
    private ImageView loginIcon;
    /**
     * Shows the logged in account name.
     */
    private TextView loginText;
    /**
     * Button used to logout from logged in account.
     */
    private View logoutButton;
    /**
     * Progress shown instead of the logout button.
     */
    private View progressView;
    /**
     * Input for registration email.
     */
    private EditText registrationEmailField;
    /**
     * EditText for new password for registration.
     */
    private EditText registrationPasswordField;
    /**
     * EditText for password confirmation for registration.
     */
    private EditText registrationPasswordConfirmField;
    /**
     * Button to send new account registration.
     */
    private View registerSendButton;
    /**
     * Link to registration page.
     */
    private View goRegisterButton;
    /**
     * Link to login page.
     */
    private View goLoginButton;
    /**
     * Header above login form.
     */
    private TextView loginHeader;
    /**
     * Section containing the login and registration forms.
     */
    private View loginSection;
    /**
     * View grouping fields for login:
     * <ul>
     * <li>Email</li>
     * <li>Password</li>
     * </ul>
     */
    private View loginGroup;
    /**
     * View grouping fields for registration:
     * <ul>
     * <li>Email</li>
     * <li>Password</li>
     * <li>Password confirmation</li>
     * </ul>
     */
    private View registerGroup;
    /**
     * Container of social network login buttons.
     */
    private View socialNetworksView;
    /**
     * Additional views shown with the login form.
     */
    private View loginGroupAddition;
    /**
     * Additional views shown with the registration form.
     */
    private View registerGroupAddition;
    /**
     * Section with RABRS login button.
     */
    private View rabrsSection;
    /**
     * Container for buttons shown upon successful login.
     */
    private View accountSection;
    /**
     * Button opening the accounts page.
     */
    private View accountsPageButton;
    /**
     * Registration info text.
     */
    private TextView registrationInfo;

    /**
     * Adapter of login providers.
     */
    private ProviderAdapter providerAdapter;

    /**
     * Login provider list.
     */
    private RecyclerView providersGrid;

    /**
     * Holds the LOGIN/REGISTRATION mode and the registering flag read by the social and provider
     * click handlers. It is created in onCreate, before onViewCreated starts observing it. It is
     * scoped to this fragment through ViewModelProvider, so the chosen mode survives configuration
     * changes.
     */
    private ReaderLoginViewModel viewModel;

    /**
     * Opens or closes the change password section when the checkbox toggles.
     */
    private final CompoundButton.OnCheckedChangeListener changePasswordListener =
            (buttonView, isChecked) -> onChangePasswordToggled(buttonView, isChecked);

    /**
     * Receives reader service events.
     */
    private final ReaderCallbacks.Listener accountListener = new ReaderCallbacks.Listener() {
        // Posts to the UI thread before touching the form. The login, password and provider
        // arguments are not used; the new account's state is read back through refreshAll.
        @Override
        public void onAccountCreated(String login, String password, String provider) {
            runOnUiThread(() -> resetRegistrationForm());
        }

        // Clears the registration inputs before refreshAll. refreshAll only refills them while a
        // REGISTRATION credential is still pending, so this order leaves the form empty once
        // registration has finished.
        private void resetRegistrationForm() {
            clearRegistrationFields();
            refreshAll();
        }

        // Forwards straight to the adapter. The adapter is assigned in onViewCreated, and this
        // listener is only registered from onStart, which the fragment lifecycle runs after view
        // creation.
        @Override
        public void onProviderUpdated(String providerId) {
            providerAdapter.updateProvider(providerId);
        }

        @Override
        public void onPasswordError(String email, ErrorInfo error) {
        }

        // Re-reads the whole provider list from the reader service instead of patching single
        // entries. loadReaderProviders does nothing when reader mode is off.
        @Override
        public void onProvidersChanged() {
            loadReaderProviders();
        }

        @Override
        public void onRegistrationComplete(String provider, String email, String password) {
        }

        // Posts to the UI thread before showing the dialog. Both "already exists" messages get the
        // dialog that offers to switch to the login form; every other error gets the generic
        // dialog.
        @Override
        public void onLoginFailed(ErrorInfo error) {
            runOnUiThread(() -> showLoginError(error));
        }

        private void showLoginError(ErrorInfo error) {
            showAccountError(error);
        }

        @Override
        public void onRegistrationError(ErrorInfo error) {
            runOnUiThread(() -> showRegistrationError(error));
        }

        // Passes -1 where other calls pass a fallback string resource, so only the error itself
        // supplies the text, then adds a single OK button.
        private void showRegistrationError(ErrorInfo error) {
            ErrorMessages
                    .showErrorFromException(getActivity(), error, -1)
                    .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create()
                    .show();
        }
    };

    /**
     * Resolves drawable for a given social network.
     */
    private final SocialIconResolver socialIconResolver = this::getSocialIcon;

    /**
     * Sets an empty Bundle so getArguments() returns a bundle rather than null for this fragment.
     */
    public AccountsReaderFragment() {
        setArguments(new Bundle());
    }

    /**
     * Reads the current mode from the view model's LiveData and shows one form with its additional
     * views while hiding the other. It also sets the header text. refreshAll calls it first on
     * every refresh, so the visible form always follows the latest mode.
     */
    private void updateHeader() {
        ReaderLoginViewModel.LoginMode mode = viewModel.getLoginMode().getValue();

        switch (mode) {
            case LOGIN:
                loginGroup.setVisibility(View.VISIBLE);
                registerGroup.setVisibility(View.GONE);

                loginGroupAddition.setVisibility(View.VISIBLE);
                registerGroupAddition.setVisibility(View.GONE);

                loginHeader.setText(R.string.accounts_reader_header_login);
                break;

            case REGISTRATION:
                loginGroup.setVisibility(View.GONE);
                registerGroup.setVisibility(View.VISIBLE);

                loginGroupAddition.setVisibility(View.GONE);
                registerGroupAddition.setVisibility(View.VISIBLE);

                loginHeader.setText(R.string.accounts_reader_header_registration);
                break;
        }
    }

    /**
     * Validates fields in {@link #changePasswordSection}
     * and if not error submits a request to change password.
     */
    private void changePassword() {
        // Hides the soft keyboard first, so it is already down when a validation dialog or the
        // refreshed form appears.
        KeyboardUtils.hideKeyboard(requireActivity());
        // The stored password of the signed-in reader. The "old password" the user types must
        // match it exactly before any request is sent.
        String currentPassword = App.getReaderAccount().getPassword();
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = newPasswordConfirmField.getText().toString();

        AlertDialogBuilder dialog;

        // The checks run in order and the first failure picks the message. For example, with
        // stored "abc", old "abc", new "abcd" and confirm "abcd", the first three checks pass. The
        // length check then fails because 4 < 5, and the message is formatted with the bounds 5
        // and 50.
        if (TextUtils.isEmpty(oldPassword)
                || TextUtils.isEmpty(newPassword)
                || TextUtils.isEmpty(confirmPassword)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_reader_message_empty_credentials);
        } else if (!currentPassword.equals(oldPassword)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_toast_save_password_incorrect);
        } else if (!newPassword.equals(confirmPassword)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_toast_save_password_not_match);
        } else if (newPassword.length() < 5 || newPassword.length() > 50) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_reader_message_password_length, 5, 50);
        } else if (App.isOnline()) {
            // Only this branch sends a request. It returns before the shared dialog code, and
            // refreshAll re-reads the pending credentials so the account section reflects any
            // password request now in progress.
            App.getAccounts().changeReaderPassword(currentPassword, newPassword);
            refreshAll();
            return;
        } else {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.offline);
        }
        // Every failure branch above sets a dialog, and this line gives it one OK button with no
        // action before showing it.
        dialog.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null).create().show();
    }

    /**
     * Clears inputs in {@link #changePasswordSection}.
     */
    private void clearChangePasswordFields() {
        // Used after a password save succeeds or fails and after an account reset, so old and new
        // passwords do not stay in the inputs.
        oldPasswordField.setText(null);
        newPasswordField.setText(null);
        newPasswordConfirmField.setText(null);
    }

    /**
     * Clears login and password inputs.
     */
    private void clearLoginFields() {
        // Used by onReaderStateReset once a login has completed, clearing the typed email and
        // password.
        emailField.setText(null);
        passwordField.setText(null);
    }

    /**
     * Shared by the account-created callback, onReaderLoggedIn and onReaderStateReset. Any of
     * these can end a registration flow, and each of them clears the form.
     */
    private void clearRegistrationFields() {
        registrationEmailField.setText(null);
        registrationPasswordField.setText(null);
        registrationPasswordConfirmField.setText(null);
    }

    /**
     * Opens the accounts page.
     */
    private void openAccountsPage() {
        BrowserUtils.openAccountsPage(requireContext());
    }

    /**
     * If auto binding enabled ({@link DeviceUtils#isAutoBindEnabled()}), shows confirmation dialog
     * and runs callback only once confirmed. Otherwise runs callback immediately.
     */
    private void confirmProviderBinding(List<Pak> boundPaks, final Runnable callback) {
        // The dialog appears only when auto-binding is enabled and at least one pak is bound; a
        // null or empty list runs the callback at once. Cancel has no action, so the callback is
        // then dropped and no login request is made.
        if (DeviceUtils.isAutoBindEnabled() && boundPaks != null && boundPaks.size() > 0) {
            AlertDialogBuilder alert = new AlertDialogBuilder(requireActivity());
            alert.setTitle(R.string.dialog_title_warning);
            alert.setMessage(R.string.accounts_dialog_confirm_pakreader_bind_auto);
            alert.setPositiveButton(R.string.proceed, R.drawable.ic_done_white,
                    view -> onBindConfirmed(callback));
            alert.setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null);
            alert.create().show();
        } else {
            callback.run();
        }
    }

    /**
     * Positive-button handler of the binding dialog. It runs the deferred social or provider login
     * only after the user confirms.
     */
    private void onBindConfirmed(final Runnable callback) {
        callback.run();
    }

    /**
     * Positive-button handler of the login binding dialog. loginWithCredentials reads the fields
     * at this point, so edits made while the dialog was open are used.
     */
    private void onLoginConfirmed(View v) {
        loginWithCredentials();
    }

    /**
     * Simple callback to be run with logout confirmation.
     */
    private void onLogoutConfirmed(View v) {
        // Asks Accounts to log the reader out and refreshes at once. A pending LOGOUT credential
        // then swaps the logout button for the progress view.
        App.getAccounts().logoutReader();
        refreshAll();
    }

    /**
     * Changes visibility of {@link #changePasswordContent}.
     */
    private void onChangePasswordToggled(CompoundButton buttonView, boolean isChecked) {
        // Acts only for the change-password checkbox id, even though this listener is set on that
        // one checkbox only.
        if (buttonView.getId() == R.id.fragment_accounts_reader_change_password_checkbox) {
            toggleChangePassword(isChecked);
        }
    }

    /**
     * Obtains social network icon and resolves a placeholder if nothing found.
     *
     * @param socialNet network constant.
     * @param provider  provider to resolve icon from downloaded icons.
     * @return link drawable to pass to a TextView or {@code Button}.
     */
    private Drawable getSocialIcon(SocialNet socialNet, ReaderProvider provider) {
        // FACEBOOK, TWITTER and GOOGLEPLUS map to bundled drawables. OPEN_ID uses the provider's
        // downloaded icon file when one exists and falls back to the placeholder otherwise,
        // including when the provider is null. NONE and any other value, such as RABRS, return
        // null. Drawable.createFromPath itself returns null if the file cannot be decoded.
        switch (socialNet) {
            case FACEBOOK:
                return ContextCompat.getDrawable(requireActivity(), R.drawable.btn_facebook);

            case TWITTER:
                return ContextCompat.getDrawable(requireActivity(), R.drawable.btn_twitter);

            case GOOGLEPLUS:
                return ContextCompat.getDrawable(requireActivity(), R.drawable.btn_googleplus);

            case OPEN_ID:
                if (provider != null && provider.isIconDownloaded()) {
                    return Drawable.createFromPath(provider.getIconPath());
                }
                return ContextCompat.getDrawable(requireActivity(), R.drawable.ic_reader_provider_placeholder);

            case NONE:
                break;

        }
        return null;
    }

    /**
     * Requests a bind via selected reader provider.
     *
     * @param register when {@code true} user intends to switch from local account to an identity.
     */
    private void bindReaderProvider(ReaderProvider provider, boolean register) {
        // Identifies the provider to Accounts by its name, and passes the mode-derived register
        // flag through unchanged.
        App.getAccounts().loginWithProvider(getActivity(), provider.getName(), register);
    }

    /**
     * Requests a bind via Facebook.
     *
     * @param register when {@code true} user intends to switch from local account to an identity.
     */
    private void bindFacebook(boolean register) {
        App.getAccounts().loginWithFacebook(getActivity(), register);
    }

    /**
     * Requests a bind via Twitter.
     *
     * @param register when {@code true} user intends to switch from local account to an identity.
     */
    private void bindTwitter(boolean register) {
        App.getAccounts().loginWithTwitter(getActivity(), register);
    }

    /**
     * Requests a bind via Google+.
     *
     * @param register when {@code true} user intends to switch from local account to an identity.
     */
    private void bindGooglePlus(boolean register) {
        App.getAccounts().loginWithGoogle(requireActivity(), register);
    }

    /**
     * Switches to the login form.
     */
    private void onLoginRequested(View v) {
        // Positive-button handler of the "already exists" dialog. Switching the mode makes the
        // observer clear the login password and refresh the form.
        viewModel.setLoginMode(ReaderLoginViewModel.LoginMode.LOGIN);
    }

    /**
     * Observer of the view model mode. It clears only the password inputs of the form being shown
     * and keeps the emails, so switching back and forth keeps a typed address. It then calls
     * refreshAll, which redraws the header and groups for the new mode.
     */
    private void onAuthModeChanged(ReaderLoginViewModel.LoginMode mode) {
        switch (mode) {
            case REGISTRATION:
                registrationPasswordField.setText(null);
                registrationPasswordConfirmField.setText(null);
                break;

            case LOGIN:
                passwordField.setText(null);
                break;

            default:
                break;
        }
        refreshAll();
    }

    /**
     * Positive-button handler of the "not activated" dialog. It asks Accounts to resend activation
     * for the login carried in the failed login's DTO, not for the current email field.
     */
    private static void openActivation(ReaderLoginDTO readerLoginDTO, View v) {
        App.getAccounts().resendActivation(readerLoginDTO.getLogin());
    }

    /**
     * Positive-button handler of the "reader not found" dialog. It moves the user to the
     * registration form through the view model.
     */
    private void onRegisterRequested(View v) {
        viewModel.setLoginMode(ReaderLoginViewModel.LoginMode.REGISTRATION);
    }

    /**
     * Both the OK button and the dismiss listener collapse the section, so it closes whichever way
     * the success dialog is closed.
     */
    private void onPasswordSavedConfirmed(View view) {
        toggleChangePassword(false);
    }

    private void onPasswordSavedDismissed(DialogInterface dialog) {
        toggleChangePassword(false);
    }

    /**
     * Called on each animation frame. It writes the animated integer as the fixed pixel height of
     * the change-password content and reassigns the layout params so the new height is laid out.
     */
    private void applyAnimatedHeight(ValueAnimator animation) {
        int animatedValue = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = changePasswordContent.getLayoutParams();
        layoutParams.height = animatedValue;
        changePasswordContent.setLayoutParams(layoutParams);
    }

    /**
     * Sign in with entered email and password.
     */
    private void loginWithCredentials() {
        // Reads the inputs at call time. That is why the confirmed path reaches the same code and
        // still picks up the latest text.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        AlertDialogBuilder dialog;
        // For example, an empty password with any email fails here. A filled pair while offline
        // gets the offline message instead of a request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_reader_login_message_empty_credentials);
        } else if (App.isOnline()) {
            // Only this path sends a login and skips the error dialog. refreshAll then re-reads
            // pending credentials, which updateLoginState uses to disable the login inputs while a
            // LOGIN request is pending.
            App.getAccounts().loginReader(email, password);
            refreshAll();
            return;
        } else {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "offline", R.string.offline);
        }

        dialog.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null).create().show();
    }

    /**
     * Called when login with local credentials is requested.
     * Before submitting the request to service, user must confirm
     * that all pak readers would be automatically bound to this account.
     */
    private void onLoginClicked() {
        // Uses the same auto-bind condition as confirmProviderBinding, but the action after
        // confirmation is fixed to the credentials login, so the dialog is built here directly.
        List<Pak> boundPaks = App.getLibrary().getBoundPaks();
        if (DeviceUtils.isAutoBindEnabled() && boundPaks != null && boundPaks.size() > 0) {
            AlertDialogBuilder alert = new AlertDialogBuilder(requireActivity());
            alert.setTitle(R.string.dialog_title_warning);
            alert.setMessage(R.string.accounts_dialog_confirm_pakreader_bind_auto);
            alert.setPositiveButton(R.string.proceed, R.drawable.ic_done_white,
                    view -> onLoginConfirmed(view));
            alert.setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null);
            alert.create().show();
        } else {
            this.loginWithCredentials();
        }
    }

    /**
     * Asks {@link Accounts} to forget about stored credentials.
     * User must confirm this action with a dialog.
     */
    private void confirmLogout() {

        // The warning text depends on the READER_PAKS feature. With it enabled, the message about
        // unbinding paks is shown; otherwise the plain logoff warning. Only "yes" starts the
        // logout.
        AlertDialogBuilder dialog = new AlertDialogBuilder(requireActivity());
        dialog.setTitle(R.string.dialog_title_logout);
        int messageId;

        if (App.getConfig().isFeatureEnabled(Feature.READER_PAKS)) {
            messageId = R.string.accounts_dialog_reader_logout_unbind_paks;
        } else {
            messageId = R.string.warning_reader_logoff;
        }
        dialog.setMessage(messageId);
        dialog.setPositiveButton(R.string.yes, R.drawable.ic_done_white,
                view -> onLogoutConfirmed(view));
        dialog.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
        dialog.create().show();
    }

    /**
     * Displays a different message depending on error expected.
     *
     * @param e exception thrown by {@link Accounts}.
     */
    private void showAccountError(ErrorInfo e) {
        // Both "reader.login.already.exists" and "reader.already.exists" lead to a dialog whose
        // positive button switches to the login form. Any other message uses the generic builder
        // with the registration-error text as fallback. Called from onLoginError and from the
        // reader service's login-failed callback.
        String message = e.getMessage();
        AlertDialogBuilder alert;
        if ("reader.login.already.exists".equals(message) || "reader.already.exists".equals(message)) {
            alert = new AlertDialogBuilder(requireContext()).setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.reader_already_exists)
                    .setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null)
                    .setPositiveButton(R.string.accounts_reader_login_button, R.drawable.ic_next_white,
                            view -> onLoginRequested(view));
        } else {
            alert = ErrorMessages.showErrorFromException(requireActivity(), e, R.string.accounts_toast_reader_registration_error)
                    .setOkButton(R.string.ok, R.drawable.ic_done_white, null);
        }
        alert.create().show();
    }

    /**
     * Starts RABRS auth for PakReader login.
     */
    private void loginWithRabrs() {
        App.getAccounts().startRabrsAuth("lookup://" + App.getAppId());
        refreshAll();
    }

    /**
     * Creates a reader via {@link Accounts#registerReader(String, String)}
     * after validation of {@link #registrationEmailField}, {@link #registrationPasswordField},
     * {@link #registrationPasswordConfirmField} is done.
     */
    private void registerAccount() {
        // Reads all three fields at call time. The confirmation field has no separate empty check:
        // an empty confirmation with a filled password fails the match check instead.
        String email = registrationEmailField.getText().toString();
        String password = registrationPasswordField.getText().toString();
        String confirm = registrationPasswordConfirmField.getText().toString();

        AlertDialogBuilder dialog;

        // The checks run in order. For example, password "abc" with confirm "abc" passes the match
        // check but fails the length check because 3 < 5. Password "secret1" (7 characters) passes
        // both and reaches the online check.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_reader_message_empty_credentials);
        } else if (!password.equals(confirm)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_toast_passwords_match_error);
        } else if (password.length() < 5 || password.length() > 50) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_reader_message_password_length, 5, 50);
        } else if (App.isOnline()) {
            // Only this path sends a registration and returns before the dialog code. refreshAll
            // then disables the registration inputs while a REGISTRATION credential is pending.
            App.getAccounts().registerReader(email, password);
            refreshAll();
            return;
        } else {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.offline);
        }
        dialog.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null).create().show();
    }

    /**
     * Requests new password generating by service.
     */
    private void restorePassword() {
        // Reuses the login form's email field, so the address must be typed in the login form. A
        // successful request shows no dialog here; onNewPasswordSent or onPasswordResetFailed
        // reports the result.
        AlertDialogBuilder dialog;
        String email = this.emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_reader_message_empty_email);
        } else if (App.isOnline()) {
            App.getAccounts().restoreReaderPassword(email);
            return;
        } else {
            dialog = ErrorMessages.showErrorMessage(getActivity(), "", R.string.offline);
        }
        dialog.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null).create().show();
    }

    /**
     * Enables or disables views of the account section.
     */
    private void setLoginFormEnabled(boolean enabled) {
        // Covers the logged-in account views, including the change-password inputs and the link
        // back to the login form. refreshAccountState disables them while a logout or password
        // save is pending.
        setViewsEnabled(enabled,
                loginIcon, loginText, logoutButton,
                oldPasswordField, newPasswordField, newPasswordConfirmField,
                newPasswordButton, goLoginButton);
    }

    /**
     * Shows or hides logout progress bar and button.
     */
    private void showProgress(boolean show) {
        // Exactly one of logout button and progress is visible at a time. Called with whether a
        // LOGOUT credential is pending.
        if (show) {
            logoutButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables views in given array.
     */
    private void setViewsEnabled(boolean enable, View... views) {
        // Disabled views are also drawn at half opacity, so a pending request dims the affected
        // inputs. Every view passed must already be bound, so callers run only after
        // onViewCreated.
        for (View view : views) {
            view.setEnabled(enable);
            view.setAlpha(enable ? 1.0f : 0.5f);
        }
    }

    /**
     * Enables or disables views related to logging in.
     */
    private void setLoginInputsEnabled(boolean enabled) {
        // Includes the RABRS button and the link to registration, so no new login can start while
        // a login, social login or RABRS request is pending.
        setViewsEnabled(enabled,
                emailField, passwordField, restoreButton,
                loginButton, rabrsLoginButton, goRegisterButton);
    }

    /**
     * Resizes {@link #changePasswordContent} by means of {@link ValueAnimator}.
     */
    private void toggleChangePassword(final boolean isChecked) {
        // Keeps the checkbox in step when the toggle comes from a dialog. CompoundButton notifies
        // changePasswordListener only when the checked state actually changes, so a call that
        // comes from that listener does not call itself again.
        changePasswordCheckBox.setChecked(isChecked);

        ValueAnimator animator;
        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured height is the content's
        // natural height. If the content measures 240 px, opening animates 0→240 and closing
        // animates 240→0.
        changePasswordContent.measure(0, 0);
        final int targetHeight = changePasswordContent.getMeasuredHeight();

        if (isChecked) {
            animator = ValueAnimator.ofInt(0, targetHeight);
        } else {
            animator = ValueAnimator.ofInt(targetHeight, 0);
        }

        animator.addUpdateListener(this::applyAnimatedHeight);

        // When opening, the content is made visible at the start so it grows in view; when
        // closing, the keyboard is hidden. The checkbox stays disabled for the whole animation so
        // a second toggle cannot start an overlapping one. After closing, the content is GONE and
        // its three inputs are emptied. After opening, the height stays at the fixed measured
        // value.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (isChecked) {
                    changePasswordContent.setVisibility(View.VISIBLE);
                } else {
                    KeyboardUtils.hideKeyboard(requireActivity());
                }
                changePasswordCheckBox.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isChecked) {
                    changePasswordContent.setVisibility(View.GONE);
                    oldPasswordField.setText(null);
                    newPasswordField.setText(null);
                    newPasswordConfirmField.setText(null);
                }
                changePasswordCheckBox.setEnabled(true);
            }
        });

        // Opening and closing both last 300 ms, and the checkbox is disabled for that time.
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Disables the three registration inputs and the send button together, while a registration or
     * social registration is pending.
     */
    private void setRegistrationInputsEnabled(boolean enabled) {
        setViewsEnabled(enabled,
                registrationEmailField, registrationPasswordField,
                registrationPasswordConfirmField, registerSendButton);
    }

    /**
     * Loads reader providers from the reader service.
     */
    private void loadReaderProviders() {
        // Only fetches when reader mode is on. Otherwise the adapter keeps whatever list it
        // already has, which onViewCreated sets to an empty list in that mode.
        if (DeviceUtils.isReaderModeEnabled()) {
            List<ReaderProvider> providers = App.getReaderService().getReaderProviders();
            providerAdapter.setProviders(providers);
        }
    }

    /**
     * Opens the gadgets screen for the logged in reader.
     */
    private void openReaderGadget() {
        // Reads login, password and provider from the current reader account at click time and
        // opens the gadgets screen for the READER account type.
        final String login = App.getReaderAccount().getLogin();
        final String password = App.getReaderAccount().getPassword();
        final ReaderLoginProvider provider = App.getReaderAccount().getLoginProvider();
        GadgetsActivity.start(getActivity(), login, password, provider, GadgetsActivity.AccountType.READER);
    }

    /**
     * Updates logout button, login button and progress bar with the current account state.
     */
    private void refreshAccountState() {
        // A pending LOGOUT credential shows the progress view instead of the logout button. It
        // also disables the account section through the check below.
        Credentials logoutCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.LOGOUT, Credentials.Target.READER);

        /*
         * Toggle logout button and progress.
         */
        showProgress(logoutCredentials != null);

        final Credentials passwordCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.PASSWORD_SAVING, Credentials.Target.READER);

        // The account section is usable only when neither a password save nor a logout is pending.
        setLoginFormEnabled(passwordCredentials == null && logoutCredentials == null);

        // While a password save is pending, its request values are put back into the inputs, with
        // the new password also in the confirmation field. That way the in-flight values stay
        // visible after the fragment is rebuilt.
        if (passwordCredentials != null) {
            String oldPassword = passwordCredentials.password;
            String newPassword = passwordCredentials.newPassword;

            oldPasswordField.setText(oldPassword);
            newPasswordField.setText(newPassword);
            newPasswordConfirmField.setText(newPassword);
        }

        String readerEmail = App.getReaderAccount().getLogin();
        ReaderLoginProvider readerProvider = App.getReaderAccount().getLoginProvider();
        boolean logged = App.getReaderAccount().isLoggedIn();

        // Red text marks a stored login that is not currently logged in; the normal theme color is
        // used otherwise.
        if (logged) {
            loginText.setTextColor(getResources().getColor(R.color.text_color_2));
        } else {
            loginText.setTextColor(Color.RED);
        }

        /*
         * Enabled login button only when not in progress with password or without pending logout.
         */
        setViewsEnabled(logged
                && passwordCredentials == null && logoutCredentials == null, loginIcon, loginText);

        /*
         * Local account: show the email and allow changing the password.
         */
        if (readerProvider.getType() == SocialNet.NONE
                && Settings.loginSystem == LoginSystem.NONE) {
            // This branch needs both a local (NONE) provider and Settings.loginSystem NONE. A
            // local account under another login system takes the else branch, which shows the
            // device account name and hides the password change.
            loginText.setText(readerEmail);
            loginIcon.setImageResource(R.drawable.btn_account_info);

            changePasswordSection.setVisibility(View.VISIBLE);
        } else {
            // Made visible first so that a previous RABRS state, which hid the icon, is undone
            // whenever another provider type is shown.
            loginIcon.setVisibility(View.VISIBLE);
            /*
             * Icon is not used for RABRS accounts.
             */
            // RABRS accounts hide the icon. Every other non-local type gets the resolver's icon,
            // and the provider is looked up by id so OPEN_ID accounts can use a downloaded icon.
            if (readerProvider.getType() == SocialNet.RABRS) {
                loginIcon.setVisibility(View.GONE);
            } else {
                loginIcon.setImageDrawable(socialIconResolver.resolveIcon(readerProvider.getType(),
                        providerAdapter.findProvider(readerProvider.getProviderId())));
            }

            // Password change is offered only to local accounts, so it is hidden for every
            // provider-based or non-default login system account.
            changePasswordSection.setVisibility(View.GONE);

            // Provider-based accounts show the name from DeviceUtils instead of the login email.
            final String accountName = DeviceUtils.getAccountName();
            loginText.setText(accountName);
        }
    }

    /**
     * Checks current {@link Credentials} status and returns {@code true}
     * if user could type login and password. {@code false} is returned when
     * <ul>
     * <li>there is an active login request</li>
     * <li>there is an active social login request</li>
     * <li>there is an active RABRS authentication</li>
     * </ul>
     *
     * @return {@code true} if user should be able to edit or see login and password.
     * Receives {@code false} otherwise.
     * @see Accounts#findCredentials(Credentials.Action, Credentials.Target)
     */
    private boolean updateLoginState() {
        // Checks three pending actions for the READER target, and any one of them disables the
        // login inputs.
        Credentials localCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.LOGIN, Credentials.Target.READER);

        Credentials socialCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.SOCIAL_LOGIN, Credentials.Target.READER);

        Credentials rabrsCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.RABRS_AUTH, Credentials.Target.READER);

        final boolean isLoginEnabled = localCredentials == null
                && socialCredentials == null && rabrsCredentials == null;

        setLoginInputsEnabled(isLoginEnabled);

        // A pending LOGIN refills the fields. The email is shown only for local credentials, where
        // socialNet is null or NONE, while the password is always shown. A pending SOCIAL_LOGIN
        // empties both fields instead. A pending RABRS_AUTH only disables the inputs and leaves
        // their text.
        if (localCredentials != null) {
            emailField.setText(localCredentials.socialNet == null
                    || localCredentials.socialNet == SocialNet.NONE ? localCredentials.login : null);

            passwordField.setText(localCredentials.password);
        } else if (socialCredentials != null) {
            emailField.setText(null);
            passwordField.setText(null);
        }

        return isLoginEnabled;
    }

    /**
     * Same pattern for registration. Either a REGISTRATION or a SOCIAL_REGISTRATION credential
     * disables the form.
     */
    private boolean updateRegistrationState() {
        Credentials socialCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.SOCIAL_REGISTRATION, Credentials.Target.READER);

        Credentials localCredentials = App.getAccounts()
                .findCredentials(Credentials.Action.REGISTRATION, Credentials.Target.READER);

        final boolean isRegistrationEnabled = localCredentials == null && socialCredentials == null;

        setRegistrationInputsEnabled(isRegistrationEnabled);

        // Refills only when socialNet is exactly NONE; a null socialNet leaves the fields as
        // typed. The stored password goes into both the password and confirmation inputs.
        if (localCredentials != null && localCredentials.socialNet == SocialNet.NONE) {
            String email = localCredentials.login;
            String password = localCredentials.password;
            registrationEmailField.setText(email);
            registrationPasswordField.setText(password);
            registrationPasswordConfirmField.setText(password);
        }

        return isRegistrationEnabled;
    }

    /**
     * Refreshes header, login and registration forms, provider buttons
     * and account section.
     */
    private void refreshAll() {
        // The header runs first so the correct form is visible before its enabled state is set.
        updateHeader();
        boolean loginFormEnabled = updateLoginState();
        boolean registrationFormEnabled = updateRegistrationState();

        // The provider buttons stay enabled if either form is free. For example, a pending
        // SOCIAL_LOGIN with no registration pending gives false || true, so the buttons stay
        // enabled.
        boolean providersEnabled = loginFormEnabled || registrationFormEnabled;

        providerAdapter.setEnabled(providersEnabled);

        // Runs last. It only touches the account section, and no earlier step depends on it.
        refreshAccountState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every view id looked up in onViewCreated, and the
        // fragment_container used for the RABRS child fragment.
        return inflater.inflate(R.layout.fragment_accounts_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view fields are bound here. Every refresh and toggle method dereferences them, so
        // none of them may run before this method.
        loginHeader = view.findViewById(R.id.accounts_reader_login_header);
        loginSection = view.findViewById(R.id.fragment_accounts_reader_login_section);
        loginGroup = loginSection.findViewById(R.id.fragment_accounts_reader_login_group);
        registerGroup = loginSection.findViewById(R.id.fragment_accounts_reader_register_group);
        socialNetworksView = loginSection.findViewById(R.id.accounts_reader_social_networks);
        loginGroupAddition = loginSection.findViewById(R.id.fragment_accounts_reader_login_group_addition);
        registerGroupAddition = loginSection.findViewById(R.id.fragment_accounts_reader_register_group_addition);
        rabrsSection = view.findViewById(R.id.fragment_accounts_reader_login_rabrs_section);
        accountSection = view.findViewById(R.id.fragment_accounts_reader_account_section);
        accountsPageButton = view.findViewById(R.id.accounts_reader_accounts_page_button);
        registrationInfo = view.findViewById(R.id.accounts_reader_registration_info);
        emailField = view.findViewById(R.id.fragment_accounts_reader_email_et);
        passwordField = view.findViewById(R.id.fragment_accounts_reader_password_et);
        restoreButton = view.findViewById(R.id.fragment_accounts_reader_restore_btn);
        loginButton = view.findViewById(R.id.fragment_accounts_reader_login_btn);
        rabrsLoginButton = view.findViewById(R.id.fragment_accounts_reader_login_rabrs_btn);
        changePasswordSection = view.findViewById(R.id.accounts_reader_change_password_section);
        loginIcon = view.findViewById(R.id.fragment_accounts_reader_login_button);
        loginText = view.findViewById(R.id.fragment_accounts_reader_login_tv);
        logoutButton = view.findViewById(R.id.fragment_accounts_reader_logout_btn);
        progressView = view.findViewById(R.id.fragment_accounts_reader_progress);
        changePasswordCheckBox = view.findViewById(R.id.fragment_accounts_reader_change_password_checkbox);
        changePasswordContent = view.findViewById(R.id.fragment_accounts_reader_change_password_content);
        oldPasswordField = view.findViewById(R.id.fragment_accounts_reader_old_password_et);
        newPasswordField = view.findViewById(R.id.fragment_accounts_reader_new_password_et);
        newPasswordConfirmField = view.findViewById(R.id.fragment_accounts_reader_new_password_confirm_et);
        newPasswordButton = view.findViewById(R.id.fragment_accounts_reader_new_password_btn);
        registrationEmailField = view.findViewById(R.id.fragment_accounts_reader_registration_email_et);
        registrationPasswordField = view.findViewById(R.id.fragment_accounts_reader_registration_password_et);
        registrationPasswordConfirmField = view.findViewById(R.id.fragment_accounts_reader_registration_password_confirmation_et);
        registerSendButton = view.findViewById(R.id.fragment_accounts_reader_register_send_btn);
        goRegisterButton = view.findViewById(R.id.fragment_accounts_reader_go_register_btn);
        goLoginButton = view.findViewById(R.id.fragment_accounts_reader_go_login_btn);


        /*
          Set listeners.
         */
        accountsPageButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        rabrsLoginButton.setOnClickListener(this);
        loginIcon.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        newPasswordButton.setOnClickListener(this);
        registerSendButton.setOnClickListener(this);
        goRegisterButton.setOnClickListener(this);
        goLoginButton.setOnClickListener(this);
        changePasswordCheckBox.setOnCheckedChangeListener(changePasswordListener);

        // The accounts page button appears only for the default login system and only when
        // BrowserUtils reports that the page can be opened.
        boolean showAccountsButton = Settings.loginSystem == LoginSystem.NONE
                && BrowserUtils.canOpenAccountsPage(requireContext());
        accountsPageButton.setVisibility(showAccountsButton ? View.VISIBLE : View.GONE);
        // Outside reader mode the adapter starts with an empty list. The login_provider_sort
        // string array supplies the order the adapter uses for provider buttons.
        final List<ReaderProvider> providers = DeviceUtils.isReaderModeEnabled()
                ? App.getReaderService().getReaderProviders() : Collections.emptyList();
        String[] loginOrder = getResources().getStringArray(R.array.login_provider_sort);
        providerAdapter = new ProviderAdapter(socialIconResolver, Arrays.asList(loginOrder), providers, this);
        // Enabled until the first refreshAll in onResume, which sets it from the pending
        // credentials.
        providerAdapter.setEnabled(true);

        providersGrid = view.findViewById(R.id.accounts_reader_providers_grid);
        providersGrid.setVisibility(View.VISIBLE);
        // Flexbox lays out the provider buttons in centered, wrapping rows instead of a fixed
        // grid.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
        providersGrid.setLayoutManager(flexboxLayoutManager);
        providersGrid.setAdapter(providerAdapter);


        // These are the last inputs of the login, registration and password-change forms, so Enter
        // or Done on them submits that form through onEditorAction.
        passwordField.setOnEditorActionListener(this);
        registrationPasswordConfirmField.setOnEditorActionListener(this);
        newPasswordConfirmField.setOnEditorActionListener(this);

        /*
         * Check login and choose which section to display.
         */
        if (TextUtils.isEmpty(App.getReaderAccount().getLogin())) {
            // With no stored login, the default login system shows the email/password form and any
            // other system shows the RABRS section. With a stored login, only the account section
            // is shown.
            if (Settings.loginSystem == LoginSystem.NONE) {
                loginSection.setVisibility(View.VISIBLE);
                rabrsSection.setVisibility(View.GONE);
                accountSection.setVisibility(View.GONE);

                // The saved email is prefilled only on a fresh creation. After a restore, the
                // field keeps the text the user had typed.
                if (savedInstanceState == null) {
                    String savedEmail = DeviceUtils.getSavedEmail();
                    if (!TextUtils.isEmpty(savedEmail)) {
                        emailField.setText(savedEmail);
                    }
                }
            } else {
                loginSection.setVisibility(View.GONE);
                rabrsSection.setVisibility(View.VISIBLE);
                accountSection.setVisibility(View.GONE);
            }
        } else {
            loginSection.setVisibility(View.GONE);
            rabrsSection.setVisibility(View.GONE);
            accountSection.setVisibility(View.VISIBLE);
        }

        // The registration info text has two variants, chosen by whether auto-binding is enabled.
        if(DeviceUtils.isAutoBindEnabled()) {
            registrationInfo.setText(R.string.accounts_reader_login_registration_info);
        } else {
            registrationInfo.setText(R.string.accounts_reader_login_registration_info_no_binding);
        }

        socialNetworksView.setVisibility(View.VISIBLE);

        // Bound to the view lifecycle, so the observer goes away with the view. LiveData delivers
        // the current mode once the view lifecycle is started, which runs onAuthModeChanged and
        // refreshAll.
        viewModel.getLoginMode().observe(getViewLifecycleOwner(), this::onAuthModeChanged);
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Listen to account events to update the UI.
         */
        App.getAccounts().addListener(this);
        // Reloads providers and refreshes after the listener is added, so changes that happened
        // while paused are shown.
        loadReaderProviders();


        /*
         * Update view.
         */
        refreshAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop. Keep both sides matched so that accountListener stops
        // calling into providerAdapter.
        App.getReaderService().addListener(accountListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getReaderService().removeListener(accountListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory gets this fragment and a null second argument; the view model must exist
        // before onViewCreated observes its mode.
        ReaderLoginViewModelFactory factory = new ReaderLoginViewModelFactory(this, null);
        viewModel = new ViewModelProvider(this, factory).get(ReaderLoginViewModel.class);

        // On a fresh start with a registration still pending, the screen opens in registration
        // mode, so the refilled registration form is the one shown.
        if(savedInstanceState == null) {
            if(App.getAccounts().findCredentials(Credentials.Action.REGISTRATION, Credentials.Target.READER) != null) {
                viewModel.setLoginMode(ReaderLoginViewModel.LoginMode.REGISTRATION);
            }
        }
    }

    @Override
    public void onPause() {
        /*
         * Stop listening to account events.
         */
        App.getAccounts().removeListener(this);
        // Paired with addListener in onResume, and removal happens before super.onPause().
        super.onPause();
    }

    @Override
    public void onPasswordChanged(String email, String oldPassword) {
        // Like the other Callbacks.* delegates below, this passes the event with this fragment to
        // the shared Callbacks handler and does nothing else here.
        Callbacks.onPasswordChanged(this, email, oldPassword);
    }

    @Override
    public void onLoginError(ErrorInfo e) {
        // Refreshes before the dialog, so the inputs are enabled again once the failed request no
        // longer counts as pending.
        refreshAll();
        showAccountError(e);
    }

    @Override
    public void onAccountReset() {
        // Clears the password inputs and shows the login or RABRS section for the active login
        // system, hiding the account section. The view model mode is left as it is.
        refreshAll();
        clearChangePasswordFields();

        /*
         * Show desired section.
         */
        View toShow = Settings.loginSystem != LoginSystem.NONE ? rabrsSection : loginSection;
        toShow.setVisibility(View.VISIBLE);
        accountSection.setVisibility(View.GONE);

        /*
         * Restore the saved email if available.
         */
        String savedEmail = DeviceUtils.getSavedEmail();
        if (!TextUtils.isEmpty(savedEmail)) {
            emailField.setText(savedEmail);
        }
    }

    @Override
    public void onPasswordSaved(String email) {
        // The dialog's OK button and its dismiss both collapse the change-password section. The
        // inputs are cleared and the form refreshed right away, without waiting for the dialog.
        AlertDialogBuilder alert = new AlertDialogBuilder(requireActivity());

        alert.setTitle(R.string.dialog_title_information);
        alert.setMessage(R.string.accounts_toast_save_password_success);
        alert.setPositiveButton(R.string.ok, R.drawable.ic_done_white,
                view -> onPasswordSavedConfirmed(view));
        alert.setOnDismissListener((dialog) -> onPasswordSavedDismissed(dialog));
        alert.create().show();
        clearChangePasswordFields();
        refreshAll();
    }

    @Override
    public void onPasswordSaveError(ErrorInfo e) {
        // Falls back to the save-password error text when the error has no message of its own,
        // then clears the inputs and refreshes.
        ErrorMessages
                .showErrorFromException(getActivity(), e, R.string.accounts_toast_save_password_error)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();


        clearChangePasswordFields();
        refreshAll();
        refreshAccountState();
    }

    @Override
    public void onNewPasswordSent() {
        AlertDialogBuilder alert = new AlertDialogBuilder(requireActivity());
        alert.setTitle(R.string.dialog_title_information);
        alert.setMessage(R.string.accounts_toast_new_password_sent_to_email);
        alert.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
        alert.create().show();
    }

    @Override
    public void onAccountError(ErrorInfo e) {
        // Only refreshes so inputs are enabled again; no dialog is shown for this error.
        refreshAll();
    }

    @Override
    public void onReaderRequestError(ErrorInfo e) {
        // Shows the error with no fallback text (-1), refreshes the form, and prints the stack
        // trace of the ErrorInfo to the log.
        ErrorMessages
                .showErrorFromException(getActivity(), e, -1)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
        refreshAll();
        e.printStackTrace();
    }

    @Override
    public void onSocialLoginResult(SocialNet socialNet, boolean success) {
        // The same refresh is done whether or not the social login succeeded.
        refreshAll();
    }

    @Override
    public void onClick(View v) {
        // Chooses the action by view id. The logged-in account icon has the id
        // fragment_accounts_reader_login_button and opens the gadgets screen. An id not listed
        // here does nothing.
        int id = v.getId();
        if (id == R.id.accounts_reader_accounts_page_button) {
            openAccountsPage();
        } else if (id == R.id.fragment_accounts_reader_restore_btn) {
            restorePassword();
        } else if (id == R.id.fragment_accounts_reader_login_btn) {
            onLoginClicked();
        } else if (id == R.id.fragment_accounts_reader_login_rabrs_btn) {
            loginWithRabrs();
        } else if (id == R.id.fragment_accounts_reader_login_button) {
            openReaderGadget();
        } else if (id == R.id.fragment_accounts_reader_logout_btn) {
            confirmLogout();
        } else if (id == R.id.fragment_accounts_reader_new_password_btn) {
            changePassword();
        } else if (id == R.id.fragment_accounts_reader_register_send_btn) {
            registerAccount();
        } else if (id == R.id.fragment_accounts_reader_go_register_btn) {
            viewModel.setLoginMode(ReaderLoginViewModel.LoginMode.REGISTRATION);
        } else if (id == R.id.fragment_accounts_reader_go_login_btn) {
            viewModel.setLoginMode(ReaderLoginViewModel.LoginMode.LOGIN);
        }
    }

    @Override
    public void onCredentialsChanged(String provider, String email) {
        Callbacks.onCredentialsChanged(this, provider, email);
    }

    /**
     * Clears the stored reader session for local accounts and refreshes the UI.
     */
    @Override
    public void onReaderLoggedIn(String email, ReaderLoginProvider loginProvider) {
        // The stored ReaderSession is cleared only for local (NONE) logins. The section layout is
        // not switched here; onReaderStateReset does that.
        if (loginProvider.getType() == SocialNet.NONE) {
            ReaderSession.clear(requireActivity());
        }
        refreshAll();
        clearRegistrationFields();
    }

    @Override
    public void onReaderStatusError(String email, ErrorInfo ex) {
        Callbacks.onReaderStatusError(this, email, ex);
    }

    @Override
    public void onNetworkChanged(boolean isInternetReachable) {
        refreshAll();
    }

    @Override
    public void onReaderStateReset() {
        /*
         * Refresh buttons and show the right layout.
         */
        refreshAll();
        // Clears both forms and shows only the account section. The mode goes back to LOGIN only
        // if it differs, because setting the LiveData again would run onAuthModeChanged and
        // refresh a second time.
        clearLoginFields();
        clearRegistrationFields();
        loginSection.setVisibility(View.GONE);
        rabrsSection.setVisibility(View.GONE);
        accountSection.setVisibility(View.VISIBLE);

        if (viewModel.getLoginMode().getValue() != ReaderLoginViewModel.LoginMode.LOGIN) {
            viewModel.setLoginMode(ReaderLoginViewModel.LoginMode.LOGIN);
        }
    }

    /**
     * Handles enter or done on the password, registration confirmation
     * and new password confirmation inputs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Each of the three inputs submits its form on a hardware Enter key or the IME Done action
        // and returns true to use up the event. Any other action, or any other view, returns false
        // so default handling goes on.
        int id = v.getId();
        if (id == R.id.fragment_accounts_reader_password_et) {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked();
                return true;
            }
        } else if (id == R.id.fragment_accounts_reader_registration_password_confirmation_et) {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                registerAccount();
                return true;
            }
        } else if (id == R.id.fragment_accounts_reader_new_password_confirm_et) {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                changePassword();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onKeysReceived(String authType, String[] authKeys) {
        Callbacks.onKeysReceived(this, authType, authKeys);
    }

    @Override
    public void onPakLinkRequested(String authType, String secret) {
        Callbacks.onPakLinkRequested(this, authType, secret);
    }

    @Override
    public void onPakLinkError(ErrorInfo e) {
        Callbacks.onPakLinkError(this, e);
    }

    @Override
    public void onAccountsChanged() {
        Callbacks.onAccountsChanged(this);
    }

    @Override
    public void onPakError(ErrorInfo e) {
        Callbacks.onPakError(this, e);
    }

    @Override
    public void onPakRegisterError(ErrorInfo e) {
        Callbacks.onPakRegisterError(this, e);
    }

    @Override
    public void onLibraryUpdated(String pakId) {
        Callbacks.onLibraryUpdated(this, pakId);
    }

    @Override
    public void onSocialLoginRequested(SocialNet socialNet) {
        // The register flag is read when the click happens and captured in the deferred Runnable.
        // Only Facebook, Twitter and Google+ lead to a login. OPEN_ID, NONE and any other network,
        // such as RABRS, return without a request. OPEN_ID providers come through
        // onClick(ReaderProvider) instead.
        final boolean register = viewModel.isRegistering();

        final Runnable r;
        final List<Pak> boundPaks = App.getLibrary().getBoundPaks();
        switch (socialNet) {
            case FACEBOOK:
                r = () -> bindFacebook(register);
                break;

            case TWITTER:
                r = () -> bindTwitter(register);
                break;

            case GOOGLEPLUS:
                r = () -> bindGooglePlus(register);
                break;

            case OPEN_ID:
            case NONE:

            default:

                return;
        }

        confirmProviderBinding(boundPaks, r);
    }

    @Override
    public void onClick(ReaderProvider provider) {
        // Called by the provider adapter for a tapped provider. It goes through the same binding
        // confirmation as the social buttons before bindReaderProvider runs.
        final boolean register = viewModel.isRegistering();

        final Runnable r;
        final List<Pak> boundPaks = App.getLibrary().getBoundPaks();

        r = () -> bindReaderProvider(provider, register);

        confirmProviderBinding(boundPaks, r);
    }

    @Override
    public void onPakLinkedChanged(Pak pak, boolean deactivated) {
        Callbacks.onPakLinkedChanged(this, pak, deactivated);
    }

    @Override
    public void onPakLinked(Pak pak, boolean isNewPak) {
        Callbacks.onPakLinked(this, pak, isNewPak);
    }

    @Override
    public void onPakNameChanged(Pak pak, String newName) {
        Callbacks.onPakNameChanged(this, pak, newName);
    }

    @Override
    public void onPakDeviceError(String pakId, String deviceId, ErrorInfo e) {
        Callbacks.onPakDeviceError(this, pakId, deviceId, e);
    }

    @Override
    public void onSyncChanged(boolean needComputeBinding) {
        Callbacks.onSyncChanged(this, needComputeBinding);
    }

    @Override
    public void onReadersLoaded(List readers) {
        Callbacks.onReadersLoaded(this, readers);
    }

    @Override
    public void onPaksLoaded(List paks) {
        Callbacks.onPaksLoaded(this, paks);
    }

    @Override
    public void onAccountsLoaded(List accounts) {
        Callbacks.onAccountsLoaded(this, accounts);
    }

    @Override
    public void onProvidersFetched(String email, List socialNets) {
        Callbacks.onProvidersFetched(this, email, socialNets);
    }

    @Override
    public void onPasswordResetFailed(ErrorInfo e) {
        // Falls back to the reset-password error text and shows one OK button. The form is not
        // refreshed.
        ErrorMessages
                .showErrorFromException(getActivity(), e, R.string.accounts_toast_reset_password_error)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    /**
     * Shows the login failure screen or an error dialog depending on the error.
     */
    @Override
    public void onReaderLoginFailed(ErrorInfo e, ReaderLoginDTO login) {
        // Refreshes first so the inputs are enabled again, then branches on the error's message
        // key.
        refreshAll();
        String message = e.getMessage();
        AlertDialogBuilder alert;
        // When the gadget limit is reached, the LoginFailedFragment dialog gets the DTO's login,
        // password and provider, parsed from its socnet value, and the method returns without an
        // alert.
        if ("exceeded.limit.of.readers.gadget".equals(message)) {
            LoginFailedFragment.newInstance(login.getLogin(), login.getPassword(),
                    ReaderLoginProvider.createFromExternalValue(login.getSocnet()),
                    GadgetsActivity.AccountType.READER)
                    .show(requireActivity().getSupportFragmentManager(), LoginFailedFragment.TAG);
            return;
        } else if ("reader.is.not.activated".equals(message)) {
            // "reader.is.not.activated" offers only a resend-activation button. "reader.not.found"
            // offers a cancel button and a switch to the registration form. Any other key gets the
            // generic dialog with the login-error fallback text.
            alert = new AlertDialogBuilder(requireContext())
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.accounts_reader_not_activated_message)
                    .setPositiveButton(R.string.accounts_reader_not_activated_button,
                            R.drawable.ic_done_white, view -> openActivation(login, view));
        } else if ("reader.not.found".equals(message)) {
            alert = new AlertDialogBuilder(requireContext())
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.reader_not_found)
                    .setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null)
                    .setPositiveButton(R.string.accounts_reader_login_go_registration_button,
                            R.drawable.ic_next_white, view -> onRegisterRequested(view));
        } else {
            alert = ErrorMessages
                    .showErrorFromException(requireActivity(), e, R.string.accounts_toast_reader_login_error)
                    .setOkButton(R.string.ok, R.drawable.ic_done_white, null);
        }
        alert.create().show();
    }

    @Override
    public void onReaderError(String email, ErrorInfo e) {
        Callbacks.onReaderError(this, email, e);
    }

    @Override
    public void onRabrsAuthRequested(String url) {
        // Refreshes so a pending RABRS_AUTH disables the login inputs. Then it adds the auth web
        // fragment to the back stack of the child fragment manager, so back or popBackStack
        // removes it again.
        refreshAll();

        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_container, RabrsAuthFragment.newInstance(url))
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void onRabrsActivated(String asPakId, String email, String password) {
        // Saves the password and login first, then pops the auth fragment, starts activation and
        // shows the success dialog. The dialog is shown right away and does not wait for
        // activateRabrs to report a result.
        DeviceUtils.setSavedPassword(password);
        DeviceUtils.setSavedLogin(email);
        getChildFragmentManager().popBackStack();
        App.getAccounts().activateRabrs(asPakId, email, password);
        new AlertDialogBuilder(requireActivity())
                .setTitle(R.string.dialog_title_information)
                .setMessage(R.string.accounts_dialog_rabrs_activation_success)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    /**
     * Resolves an icon for a social network or reader provider.
     */
    public interface SocialIconResolver {
        /**
         * Returns the icon for given social network and reader login provider.
         *
         * @param socialNet required social network.
         * @param provider  (optional) reader provider with downloaded icon.
         * @return drawable to be set to button or text view.
         */
        Drawable resolveIcon(SocialNet socialNet, ReaderProvider provider);
    }
}
