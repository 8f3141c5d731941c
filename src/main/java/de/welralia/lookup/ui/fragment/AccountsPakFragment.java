/*
 * Manages PAK accounts: a login form that activates a new PAK and a sorted list of the PAKs
 * already in the library, each with controls to log it off or to re-login a reader PAK. The form
 * is disabled when an activation request is sent and re-enabled only by the Accounts callbacks
 * that report its result. The fragment listens to Accounts only between onResume and onPause, and
 * every list-changing callback goes through refreshPakList. The inner adapter reads per-login
 * credential state from Accounts on each bind, so calling notifyDataSetChanged is enough to switch
 * a row between idle and in-progress looks.
 */
package de.welralia.lookup.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Pak;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.fragment.base.BaseFragment;
import de.welralia.lookup.ui.view.ScheduleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Accounts;
import unnamed.DeviceUtils;
import unnamed.ErrorMessages;
import unnamed.Feature;
import unnamed.KeyboardUtils;
import unnamed.PasswordPolicy;
import unnamed.AlertDialogBuilder;
import unnamed.Settings;
import unnamed.TextUtil;
import unnamed.ViewFinder;

public class AccountsPakFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, Accounts.Listener {

    private TextView descriptionText;
    private EditText loginField;
    private EditText passwordField;
    private View passwordContainer;
    private View loginButton;
    private View loginStatusSection;
    private ScheduleView accountList;
    private AccountAdapter accountAdapter;

    /**
     * Sets an empty arguments Bundle so getArguments() returns non-null even when the caller
     * supplies none.
     */
    public AccountsPakFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_accounts_pak, viewGroup, false);
    }

    private void clearFields() {
        loginField.setText(null);
        passwordField.setText(null);
    }

    /**
     * Validates the form and either shows an error dialog, asks for confirmation, or sends the
     * login directly. The duplicate check runs first, so a login that is already activated is
     * reported even when the password is missing.
     */
    private void attemptActivation() {
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        boolean noLogin = TextUtils.isEmpty(login);
        // A missing password only blocks activation under the REQUIRED policy; with OPTIONAL or
        // DISABLED an empty password is sent as is.
        boolean noPassword = Settings.passwordPolicy == PasswordPolicy.REQUIRED && TextUtils.isEmpty(password);
        boolean danglingInput = noLogin || noPassword;
        boolean isLoginPersisted = false;

        for (Pak pak : App.getLibrary().getPaks()) {
            // The comparison ignores case, so typing "abc-1" is rejected when a PAK "ABC-1" is
            // already in the library.
            if (pak.getLogin().equalsIgnoreCase(login)) {
                isLoginPersisted = true;
                break;
            }
        }
        AlertDialogBuilder adb;

        if (isLoginPersisted) {
            adb = ErrorMessages.showErrorMessage(getActivity(), "pak.already.activated", R.string.pak_already_activated, login).setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
        } else if (danglingInput) {
            adb = ErrorMessages.showErrorMessage(getActivity(), "", R.string.accounts_pak_message_empty_credentials).setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
        } else {
            if (App.isOnline()) {
                // binding a pak to a reader needs the user's confirmation first
                if (DeviceUtils.supportsReaders() && App.getConfig().isFeatureEnabled(Feature.READER_PAKS)) {
                    adb = new AlertDialogBuilder(requireActivity()).setTitle(R.string.dialog_title_warning)
                            .setMessage(R.string.accounts_dialog_confirm_pakreader_bind_activate)
                            .setPositiveButton(R.string.proceed, R.drawable.ic_done_white, view -> activatePak(login, password, view))
                            .setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null);
                } else {
                    // No dialog is built on this path, so the method must return here rather than
                    // reach adb.create() with adb unassigned.
                    activatePak(login, password, null);
                    return;
                }
            } else {
                adb = ErrorMessages.showErrorMessage(getActivity(), "offline", R.string.offline, login).setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
            }
        }

        adb.create().show();
    }

    /**
     * Only the login form is disabled here; it is re-enabled by onPakActivated,
     * onPakActivationFailed, onLoginOptionsReceived or onReaderLoginFailed.
     */
    private void activatePak(String login, String password, View view) {
        setFormEnabled(false);
        App.getAccounts().loginPak(login, password);
    }

    private void setViewsEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
            // Disabled views are drawn at half opacity so the locked state is visible as well as
            // enforced.
            view.setAlpha(enabled ? 1f : .5f);
        }
    }

    private void setFormEnabled(boolean enabled) {
        setViewsEnabled(enabled, loginField, passwordField, loginButton);
    }

    /**
     * If Accounts still holds LOGIN credentials for a PAK, their values are shown and the form is
     * locked, the same state that activatePak leaves behind while a request is running.
     */
    private void restoreLastLogin() {
        Accounts.Credentials credentials = App.getAccounts().findCredentials(Accounts.Credentials.Action.LOGIN, Accounts.Credentials.Target.PAK);
        if (credentials != null) {
            setFormEnabled(false);
            loginField.setText(credentials.login);
            passwordField.setText(credentials.password);
        }
    }

    @Override
    public void onPakLoggedOut(Pak pak, boolean success) {
        refreshPakList();
    }

    @Override
    public void onPaksUpdated(List<Pak> paks) {
        refreshPakList();
    }

    @Override
    public void onPause() {
        App.getAccounts().removeListener(this);
        super.onPause();
    }

    /**
     * The listener is added here and removed in onPause, so account callbacks only reach this screen
     * between the two.
     */
    @Override
    public void onResume() {
        super.onResume();
        App.getAccounts().addListener(this);
        restoreLastLogin();
        refreshPakList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionText = view.findViewById(R.id.accounts_pak_description);
        loginField = view.findViewById(R.id.fragment_accounts_pak_login_et);
        passwordField = view.findViewById(R.id.fragment_accounts_pak_password_et);
        passwordContainer = view.findViewById(R.id.accounts_pak_password_container);
        loginButton = view.findViewById(R.id.fragment_accounts_pak_login_btn);
        loginStatusSection = view.findViewById(R.id.fragment_accounts_pak_login_status_section);
        accountList = view.findViewById(R.id.fragment_accounts_pak_list);
        loginButton.setOnClickListener(this);
        passwordField.setOnEditorActionListener(this);
        accountAdapter = new AccountAdapter();
        accountList.setAdapter(accountAdapter);
        switch (Settings.passwordPolicy) {
            case DISABLED:
                loginField.setHint(R.string.accounts_pak_login_hint_no_password);
                descriptionText.setText(R.string.accounts_pak_info_no_password);
                passwordContainer.setVisibility(View.GONE);
                loginField.setOnEditorActionListener(this);
                break;

            case OPTIONAL:
                loginField.setHint(R.string.accounts_pak_login_hint);
                descriptionText.setText(R.string.accounts_pak_info);
                passwordContainer.setVisibility(View.VISIBLE);
                passwordField.setHint(R.string.accounts_pak_password_hint_optional);
                break;

            case REQUIRED:
                loginField.setHint(R.string.accounts_pak_login_hint);
                descriptionText.setText(R.string.accounts_pak_info);
                passwordContainer.setVisibility(View.VISIBLE);
                passwordField.setHint(R.string.accounts_pak_password_hint_required);
                break;
        }
        loginField.addTextChangedListener(new KeyboardUtils.SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Each replacement swaps one character for one hyphen, so the text length does not
                // change and the saved cursor position stays valid. setText fires this watcher
                // again, but the new text has no dash variants left, so the second pass does
                // nothing.
                String text = editable.toString();
                // replace typographic dash variants with a plain hyphen
                if (TextUtil.containsAny(text, '\u2010', '\u2011', '\u2012', '\u2013', '\u2043', '\u2212')) {
                    String replaced = text.replaceAll("[\\x{2010}\\x{2011}\\x{2012}\\x{2013}\\x{2043}\\x{2212}]", "-");
                    int cursor = loginField.getSelectionEnd();
                    loginField.setText(replaced);
                    loginField.setSelection(cursor);
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the action for both fields; returning false lets the editor
        // apply its default handling.
        switch (textView.getId()) {
            case R.id.fragment_accounts_pak_login_et:
                // On the login field a hardware Enter key counts only when the password field is
                // hidden (DISABLED policy), while IME_ACTION_DONE counts under every policy.
                if ((Settings.passwordPolicy == PasswordPolicy.DISABLED && keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // A hardware Enter arrives as a key-down and a key-up event; acting only when
                    // the event is null (a soft-keyboard action) or not ACTION_DOWN means one
                    // keypress starts a single activation.
                    if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        attemptActivation();
                    }
                    return true;
                }
                break;
            case R.id.fragment_accounts_pak_password_et:
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        attemptActivation();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fragment_accounts_pak_login_btn) {
            attemptActivation();
        }
    }

    @Override
    public void onPakActivated(Pak newActivatedPak, boolean wasAdded) {
        clearFields();
        setFormEnabled(true);
        refreshPakList();
        if (wasAdded) {
            return;
        }
        AlertDialogBuilder adb = new AlertDialogBuilder(requireActivity());
        adb.setTitle(R.string.accounts_dialog_pak_activation_success_title);
        // The reader-bound message is chosen only when the READER_PAKS feature is on and the
        // activated PAK is non-null and a reader; otherwise the generic success text is used.
        adb.setMessage(App.getConfig().isFeatureEnabled(Feature.READER_PAKS) && newActivatedPak != null && newActivatedPak.isReader()
                ? R.string.accounts_dialog_pak_bound_to_reader_success
                : R.string.accounts_dialog_pak_activation_success);
        adb.setNeutralButton(R.string.ok, R.drawable.ic_done_white, null);
        adb.create().show();
    }

    /**
     * When the library has no PAKs the whole status section is hidden and the adapter is not given
     * the empty list.
     */
    private void refreshPakList() {
        List<Pak> accounts = App.getLibrary().getPaks();
        if (accounts.isEmpty()) {
            loginStatusSection.setVisibility(View.GONE);
        } else {
            loginStatusSection.setVisibility(View.VISIBLE);
            accountAdapter.setAccounts(accounts);
            accountAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPakRequestStarted(String pakLogin, String pakPassword) {
        // Rebinding the rows lets each one pick up the LOGOUT credentials Accounts now holds and
        // show its progress or locked-toggle state.
        accountAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter for the PAK list; each call to getView rebinds the row fully, including listeners,
     * because convertView may come from another PAK.
     */
    private class AccountAdapter extends BaseAdapter {

        private List<Pak> accounts = new ArrayList<>();

        @Override
        public int getCount() {
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A PAK counts as usable only when it is not blocked, is valid and is activated; any one
         * failing marks the row as unusable.
         */
        private boolean isUsable(Pak pak) {
            return !pak.isBlocked() && pak.isValid() && pak.isActivated();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused when offered, so every view property set below must be
            // set in each branch.
            View view = convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.list_item_account, parent, false);
            return bindView(view, getItem(position));
        }

        private View bindView(View view, Object item) {
            Pak account = (Pak) item;

            // find views
            final View accountNameSection = ViewFinder.find(view, R.id.view_account_name);
            ImageView accountNameAvatar = (ImageView) ViewFinder.find(view, R.id.view_account_name_icon);
            TextView accountNameTextView = (TextView) ViewFinder.find(view, R.id.view_account_name_text);
            View logoffButton = ViewFinder.find(view, R.id.view_account_disassociate);
            View progressBar = ViewFinder.find(view, R.id.view_account_progress);
            Switch toggle = (Switch) ViewFinder.find(view, R.id.view_account_switch);

            accountNameTextView.setText(account.getLogin());

            Resources res = getResources();

            // resolve account state (valid/invalid)
            if (isUsable(account)) {
                accountNameTextView.setTextColor(res.getColor(R.color.text_color_2));
                accountNameAvatar.setAlpha(1f);
                accountNameSection.setEnabled(true);
            } else {
                // Unusable reader PAKs are drawn orange and other unusable PAKs red, so the two
                // kinds can be told apart.
                accountNameTextView.setTextColor(res.getColor(account.isReader() ? R.color.text_color_account_orange : R.color.text_color_account_red));
                accountNameAvatar.setAlpha(.5f);
                accountNameSection.setEnabled(false);
            }

            applySwitchState(account, logoffButton, toggle);

            accountNameAvatar.setOnClickListener(v -> {
                GadgetsActivity.start(getActivity(), account.getLogin(), account.getPassword(), null, GadgetsActivity.AccountType.PAK);
            });

            logoffButton.setOnClickListener(v -> {
                confirmLogoff(view, account);
            });

            // The touch listener keeps the Switch from flipping on its own: on release it resets
            // the checked state from the PAK and hands the decision to confirmLogoff, returning
            // true so the default toggle never runs. Other touch events return false and pass
            // through.
            toggle.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    applySwitchState(account, toggle);
                    confirmLogoff(view, account);
                    return true;
                }
                return false;
            });

            // LOGOUT credentials for this login mean a logoff is in progress, which picks one of
            // three row layouts below.
            Accounts.Credentials credentials = App.getAccounts().findCredentials(Accounts.Credentials.Action.LOGOUT, Accounts.Credentials.Target.PAK, account.getLogin());
            boolean isReaderPak = account.isReader();

            // In progress: reader PAKs show a locked, faded switch, other PAKs a progress bar; in
            // both cases the logoff button is hidden.
            if (credentials != null) {
                logoffButton.setVisibility(View.GONE);
                if (isReaderPak) {
                    progressBar.setVisibility(View.GONE);
                    toggle.setVisibility(View.VISIBLE);
                    toggle.setEnabled(false);
                    toggle.setAlpha(.5f);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.GONE);
                }
            } else if (isReaderPak) {
                logoffButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                toggle.setVisibility(View.VISIBLE);
                toggle.setEnabled(true);
                toggle.setAlpha(1f);
            } else {
                logoffButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                toggle.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * The state is false only when READER_PAKS is enabled, the PAK is a reader and it is
         * blocked; for example, a blocked reader PAK with the feature on shows an unchecked
         * switch, while the same PAK with the feature off shows it checked. Switches get
         * setChecked, any other view gets setSelected.
         */
        private void applySwitchState(Pak account, View... views) {
            boolean state = !App.getConfig().isFeatureEnabled(Feature.READER_PAKS) || !account.isReader() || !account.isBlocked();
            for (View view : views) {
                if (view instanceof CompoundButton) {
                    ((CompoundButton) view).setChecked(state);
                } else {
                    view.setSelected(state);
                }
            }
        }

        private void confirmLogoff(View view, Pak account) {
            // An unusable reader PAK with READER_PAKS enabled is logged in again with its stored
            // credentials instead of being offered for logoff, so toggling a blocked reader switch
            // re-activates it.
            if (App.getConfig().isFeatureEnabled(Feature.READER_PAKS) && account.isReader() && !isUsable(account)) {
                App.getAccounts().loginPak(account.getLogin(), account.getPassword());
            } else {
                AlertDialogBuilder adb = new AlertDialogBuilder(requireActivity());
                adb.setTitle(R.string.warning_pak_logoff_title);
                adb.setMessageText(getString(R.string.warning_pak_logoff, account.getLogin()));
                adb.setPositiveButton(R.string.yes, R.drawable.ic_done_white, button -> logoffAndDisconnect(account, view, button));
                adb.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
                adb.create().show();
            }
        }

        /**
         * The row is rebound right after logoutPak so it shows whatever state Accounts now reports
         * for that login without waiting for a list refresh.
         */
        private void logoffAndDisconnect(Pak pak, View view, View button) {
            App.getAccounts().logoutPak(pak.getLogin());
            bindView(view, pak);
        }

        public void setAccounts(List<Pak> accounts) {
            this.accounts = accounts;
            // Sorts the passed list itself, not a copy, so the caller's list is reordered too.
            Collections.sort(accounts, AccountsPakFragment.AccountAdapter::compareByLogin);
        }

        /**
         * PAKs with a null reference or null login sort after all others, and two such entries
         * compare as equal. Example: logins "b", null, "a" end up as "a", "b", null; the rest use
         * case-sensitive String.compareTo, so "Z" comes before "a".
         */
        private static int compareByLogin(Pak pak1, Pak pak2) {
            if (pak1 == null || pak1.getLogin() == null) {
                return pak2 == null || pak2.getLogin() == null ? 0 : 1;
            } else if (pak2 == null || pak2.getLogin() == null) {
                return -1;
            }
            return pak1.getLogin().compareTo(pak2.getLogin());
        }
    }

    @Override
    public void onAccountsChanged() {
        refreshPakList();
    }

    @Override
    public void onPaksRestored(List<Pak> list) {
        refreshPakList();
    }

    @Override
    public void onPakActivationFailed(Pak pak, String errorMsg) {
        // For this one error code the form stays disabled; every other activation failure unlocks
        // it so the user can retry.
        if (!"pak.is.bound.to.other.reader.account".equals(errorMsg)) {
            setFormEnabled(true);
        }
    }

    @Override
    public void onLoginOptionsReceived(String login, String[] options) {
        setFormEnabled(true);
    }

    @Override
    public void onReaderChanged(boolean isHouseReader) {
        refreshPakList();
    }

    @Override
    public void onReaderLoginFailed(String readerIdentity, String message) {
        setFormEnabled(true);
    }
}
