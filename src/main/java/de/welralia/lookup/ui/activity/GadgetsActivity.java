/*
 * Lists the gadgets linked to one account and lets the user disassociate one after a yes/no
 * dialog. The account is either a PAK or a READER account, and accountType picks which
 * account-manager calls and which base-activity callbacks apply. start packs the account data into
 * intent extras, and onCreate unpacks them before initViews and bindUi wire up the views. Each
 * onResume asks the account manager to load the gadgets and shows the progress view. The callbacks
 * then fill the adapter, show error dialogs and hide the progress view.
 */
package de.welralia.lookup.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.util.List;

import unnamed.Accounts;
import unnamed.AlertDialogBuilder;
import unnamed.DeviceUtils;
import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.GadgetAdapter;

public class GadgetsActivity extends BaseActivity {

    /**
     * Chooses the account flavour for the whole screen; it travels through the intent as a
     * serializable extra and is read back in onCreate.
     */
    public enum AccountType {
        PAK,
        READER,
    }

    /**
     * Read from the intent in onCreate and passed with the password to every load and disassociate
     * call.
     */
    private String accountName;

    private String accountPassword;

    /**
     * Stays null when start received no provider; READER calls get it as is, null included.
     */
    private ReaderLoginProvider loginProvider;

    private AccountType accountType;

    private View backButton;
    private View progressView;
    private View divider;

    private ListView gadgetList;

    private TextView loginText;

    private GadgetAdapter gadgetAdapter;

    /**
     * Stored once so every bind reuses the same listener instances.
     */
    private View.OnClickListener backClickListener = this::onBackClicked;
    private View.OnClickListener gadgetClickListener = this::onGadgetClicked;

    private void onBackClicked(View view) {
        finish();
    }

    private void onGadgetClicked(View view) {
        // The position counts header rows, so the header count is subtracted to get the adapter
        // index; with one header, list position 3 is adapter item 2.
        int pos = gadgetList.getPositionForView(view);
        GadgetNameAndMac gadget = (GadgetNameAndMac)gadgetAdapter.getItem(pos - gadgetList.getHeaderViewsCount());
        showDisassociateDialog(new DisassociateListener(gadget));
    }

    /**
     * Maps accountType to the credentials target of the same name, which is the key used to look
     * up the loading status.
     */
    private Accounts.Credentials.Target resolveStatusKey() {
        Accounts.Credentials.Target statusKey = null;
        switch (accountType) {
            case PAK:
                statusKey = Accounts.Credentials.Target.PAK;
                break;
            case READER:
                statusKey = Accounts.Credentials.Target.READER;
                break;
        }
        return statusKey;
    }

    private void updateLoadingState() {
        // A non-null entry for LOADING_GADGETS under this target is taken to mean a load is
        // running, so the spinner is shown.
        Object status = App.getAccountManager().findCredentials(Accounts.Credentials.Action.LOADING_GADGETS, resolveStatusKey());
        setProgressVisible(status != null);
    }

    private void initViews() {
        // The back button lives in the action bar custom view, so the view installed by
        // setupActionBar must exist before this runs.
        backButton = requireActionBar().getCustomView().findViewById(R.id.actionbar_gadgets_back);
        loginText = (TextView)findViewById(R.id.activity_gadgets_login);
        gadgetList = (ListView)findViewById(R.id.activity_gadgets_associations);
        divider = findViewById(R.id.activity_gadgets_divider);
        progressView = findViewById(R.id.activity_gadgets_progress);
    }

    private void bindUi() {

        // Account information must depend on name/username and social provider
        if (loginProvider == null || loginProvider.getType() == SocialNet.NONE) {
            loginText.setText(getString(R.string.gadgets_login_pattern, accountName));
        } else {
            // Social logins show the device account name instead of the name passed in the intent.
            loginText.setText(getString(R.string.gadgets_login_pattern, DeviceUtils.getAccountName()));
        }

        // Starts empty and is filled only through showGadgets when a load result arrives.
        gadgetAdapter = new GadgetAdapter(this);
        gadgetList.setAdapter(gadgetAdapter);
        gadgetAdapter.setOnGadgetClickListener(gadgetClickListener);

        backButton.setOnClickListener(backClickListener);
        // Syncs the spinner with any load already in progress when the screen is built.
        updateLoadingState();
    }

    private void setProgressVisible(boolean visible) {
        // The divider and the progress view swap places, so exactly one of them is visible.
        if (visible) {
            divider.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    private void showDisassociateDialog(View.OnClickListener yesClickListener) {
        // Only the yes button gets an action; the no button is given a null listener.
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.warning_disassociate_device)
                .setPositiveButton(R.string.yes, R.drawable.ic_done_white, yesClickListener)
                .setNegativeButton(R.string.no, R.drawable.ic_delete_white, null)
                .create()
                .show();
    }

    /**
     * Disassociates a gadget when positive button is clicked on the delete question dialog.
     */
    private class DisassociateListener implements View.OnClickListener {

        /**
         * Captured when the row is clicked, so the dialog acts on that gadget even if the list is
         * refilled while it is open.
         */
        private GadgetNameAndMac gadget;

        DisassociateListener(GadgetNameAndMac gadget) {
            this.gadget = gadget;
        }

        @Override
        public void onClick(View v) {
            // Both calls send the gadget's getIfv value, but with different argument order; the
            // READER call also passes the login provider.
            switch (accountType) {
                case PAK:
                    App.getAccountManager().disassociatePakGadget(accountName, accountPassword, gadget.getIfv());
                    break;
                case READER:
                    App.getAccountManager().disassociateReaderGadget(gadget.getIfv(), accountName, accountPassword, loginProvider);
                    break;
            }
            // Redraws the list right away; new gadget data arrives later through the load
            // callbacks.
            gadgetAdapter.notifyDataSetChanged();
        }
    }


    public static void start(Context context, String accountName, String accountPassword, ReaderLoginProvider loginProvider, AccountType accountType) {
        Intent intent = new Intent(context, GadgetsActivity.class);
        intent.putExtra("EXTRA_ACCOUNT_NAME", accountName);
        intent.putExtra("EXTRA_ACCOUNT_PASSWORD", accountPassword);
        // The provider extras are written only for a non-null provider, which is why onCreate
        // tests hasExtra before rebuilding one.
        if (loginProvider != null) {
            intent.putExtra("EXTRA_ACCOUNT_LOGIN_PROVIDER", loginProvider.getType());
            intent.putExtra("EXTRA_ACCOUNT_LOGIN_PROVIDER_ID", loginProvider.getProviderId());
        }
        intent.putExtra("EXTRA_ACCOUNT_TYPE", accountType);
        context.startActivity(intent);
    }

    private void showGadgets(List<GadgetNameAndMac> gadgets) {
        // Replaces the adapter's data, then redraws the list.
        gadgetAdapter.setGadgets(gadgets);
        gadgetAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGadgetsReceived(List gadgets) {
        super.onGadgetsReceived(gadgets);
        // Only READER screens show these results, but the spinner is hidden for either type.
        if(accountType == AccountType.READER) {
            showGadgets(gadgets);
        }
        setProgressVisible(false);
    }

    @Override
    public void onGadgetsFetched(String requestor, List gadgets) {
        super.onGadgetsFetched(requestor, gadgets);
        // PAK results are shown only when the requestor matches this screen's account, so fetches
        // for other PAK accounts leave the list unchanged.
        if(accountType == AccountType.PAK && requestor.equals(accountName)) {
            showGadgets(gadgets);
        }
        setProgressVisible(false);
    }

    @Override
    public void refreshPakGadgets(String login, String password) {
        super.refreshPakGadgets(login, password);
        if(accountType == AccountType.PAK) {
            // The login and password arguments are ignored; the reload always uses this screen's
            // own credentials.
            App.getAccountManager().loadPakGadgets(accountName, accountPassword);
        }
    }

    @Override
    public void refreshReaderGadgets(String login) {
        super.refreshReaderGadgets(login);
        if(accountType == AccountType.READER) {
            App.getAccountManager().loadReaderGadgets(accountName, accountPassword, loginProvider);
        }
    }

    @Override
    public void onPakDeviceResult(String login, String password, ErrorInfo errorInfo) {
        super.onPakDeviceResult(login, password, errorInfo);
        // Reader-blocked errors raise no dialog here; any other error redraws the list and shows a
        // message naming the login.
        if(accountType == AccountType.PAK && !ErrorMessages.isReaderBlockedException(errorInfo)) {
            gadgetAdapter.notifyDataSetChanged();
            ErrorMessages
                .showErrorFromException(this, errorInfo, -1, login)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
        }
    }

    @Override
    public void onReaderDeviceResult(ErrorInfo errorInfo) {
        super.onReaderDeviceResult(errorInfo);
        // Unlike the PAK path, the dialog is shown before the list is redrawn, and the spinner is
        // hidden in every case.
        if(accountType == AccountType.READER && !ErrorMessages.isReaderBlockedException(errorInfo)) {
            ErrorMessages
                .showErrorFromException(this, errorInfo, -1)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
            gadgetAdapter.notifyDataSetChanged();
        }
        setProgressVisible(false);
    }

    @Override
    public void onPakStatusResult(String login, ErrorInfo errorInfo) {
        super.onPakStatusResult(login, errorInfo);
        // Reader-blocked errors are passed over here; the spinner is hidden whatever the outcome.
        if(accountType == AccountType.PAK && !ErrorMessages.isReaderBlockedException(errorInfo)) {
            gadgetAdapter.notifyDataSetChanged();
            ErrorMessages
                .showErrorFromException(this, errorInfo, -1, login)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
        }
        setProgressVisible(false);
    }

    @Override
    public void onReaderStatusResult(String login, ErrorInfo errorInfo) {
        super.onReaderStatusResult(login, errorInfo);
        if(accountType == AccountType.READER && !ErrorMessages.isReaderBlockedException(errorInfo)) {
            gadgetAdapter.notifyDataSetChanged();
            ErrorMessages
                .showErrorFromException(this, errorInfo, -1)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
        }
        setProgressVisible(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadgets);
        // The extras are read before initViews and bindUi because bindUi already needs accountName
        // and loginProvider.
        this.accountType = (AccountType)getIntent().getSerializableExtra("EXTRA_ACCOUNT_TYPE");
        this.accountName = getIntent().getStringExtra("EXTRA_ACCOUNT_NAME");
        this.accountPassword = getIntent().getStringExtra("EXTRA_ACCOUNT_PASSWORD");
        if (getIntent().hasExtra("EXTRA_ACCOUNT_LOGIN_PROVIDER")) {
            SocialNet loginProviderType = (SocialNet)getIntent().getSerializableExtra("EXTRA_ACCOUNT_LOGIN_PROVIDER");
            // An OPEN_ID provider is rebuilt from its provider id string; any other type is
            // rebuilt from the type alone.
            if (loginProviderType == SocialNet.OPEN_ID) {
                String providerId = getIntent().getStringExtra("EXTRA_ACCOUNT_LOGIN_PROVIDER_ID");
                this.loginProvider = new ReaderLoginProvider(providerId);
            } else {
                this.loginProvider = new ReaderLoginProvider(loginProviderType);
            }
        }

        initViews();
        bindUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Every return to the foreground starts a fresh load; the spinner shown here is hidden by
        // the result callbacks.
        switch(accountType) {
            case PAK:
                App.getAccountManager().loadPakGadgets(accountName, accountPassword);
                break;
            case READER:
                App.getAccountManager().loadReaderGadgets(accountName, accountPassword, loginProvider);
                break;
        }
        setProgressVisible(true);
        super.onResume();
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        // Installs the layout that holds the back button that initViews looks up.
        requireActionBar().setCustomView(R.layout.view_actionbar_gadgets);
    }

}
