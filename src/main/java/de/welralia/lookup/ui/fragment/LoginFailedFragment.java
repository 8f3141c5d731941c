/*
 * Shows an alert after a login is refused because a device or reader limit was reached. Its single
 * button reopens GadgetsActivity with the same account name, password, login provider and account
 * type. newInstance stores the provider as its SocialNet type plus its provider id. onCreateDialog
 * reads every field back from the arguments and rebuilds the provider before building the message,
 * which depends on the account type.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.Objects;

import unnamed.AlertDialogBuilder;

public class LoginFailedFragment extends BaseDialogFragment {
    private static final String EXTRA_ACCOUNT_NAME = "EXTRA_ACCOUNT_NAME";
    private static final String EXTRA_ACCOUNT_PASSWORD = "EXTRA_ACCOUNT_PASSWORD";
    private static final String EXTRA_ACCOUNT_LOGIN_PROVIDER = "EXTRA_ACCOUNT_LOGIN_PROVIDER";
    private static final String EXTRA_ACCOUNT_LOGIN_PROVIDER_ID = "EXTRA_ACCOUNT_LOGIN_PROVIDER_ID";
    private static final String EXTRA_ACCOUNT_TYPE = "EXTRA_ACCOUNT_TYPE";
    public static final String TAG = LoginFailedFragment.class.getSimpleName();
    private String accountName;
    private String accountPassword;
    private ReaderLoginProvider loginProvider;
    private GadgetsActivity.AccountType accountType;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public LoginFailedFragment() {
    }

    /**
     * READER gives a fixed text and PAK puts the account name into its text. Any other type leaves
     * null, which is passed on as the message.
     */
    private String buildErrorMessage() {
        String message = null;
        switch (accountType) {
            case READER:
                message = getResources().getString(R.string.exceeded_limit_of_readers_gadget);
                break;
            case PAK:
                message = getResources().getString(R.string.limit_of_mac_was_exceeded, accountName);
                break;
        }
        return message;
    }

    /**
     * Created once per instance and given to the positive button.
     */
    private final View.OnClickListener retryListener = this::onRetryClicked;

    private void onRetryClicked(View v) {
        // Passes on the values restored in onCreateDialog, so it relies on that method having run.
        GadgetsActivity.start(getActivity(), accountName, accountPassword, loginProvider, accountType);
    }

    public static LoginFailedFragment newInstance(String accountName,
                                                  String accountPassword,
                                                  ReaderLoginProvider loginProvider, GadgetsActivity.AccountType accountType) {
        final LoginFailedFragment fragment = new LoginFailedFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_ACCOUNT_NAME, accountName);
        args.putString(EXTRA_ACCOUNT_PASSWORD, accountPassword);
        // Without a provider neither key is written, and onCreateDialog then leaves loginProvider
        // null.
        if (loginProvider != null) {
            args.putSerializable(EXTRA_ACCOUNT_LOGIN_PROVIDER, loginProvider.getType());
            args.putString(EXTRA_ACCOUNT_LOGIN_PROVIDER_ID, loginProvider.getProviderId());
        }
        args.putSerializable(EXTRA_ACCOUNT_TYPE, accountType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Fails at once if the fragment was built without arguments.
        Objects.requireNonNull(args);

        accountName = args.getString(EXTRA_ACCOUNT_NAME);
        accountPassword = getArguments().getString(EXTRA_ACCOUNT_PASSWORD);
        if (getArguments().containsKey(EXTRA_ACCOUNT_LOGIN_PROVIDER)) {
            final SocialNet type = (SocialNet) getArguments().getSerializable(EXTRA_ACCOUNT_LOGIN_PROVIDER);
            // OPEN_ID is rebuilt from the stored provider id; the other types are rebuilt from the
            // type alone, and their stored id is not read.
            if (type == SocialNet.OPEN_ID) {
                final String url = getArguments().getString(EXTRA_ACCOUNT_LOGIN_PROVIDER_ID);
                loginProvider = new ReaderLoginProvider(url);
            } else {
                loginProvider = new ReaderLoginProvider(type);
            }
        }
        accountType = (GadgetsActivity.AccountType) getArguments().getSerializable(EXTRA_ACCOUNT_TYPE);

        final AlertDialogBuilder alertBuilder = new AlertDialogBuilder(requireActivity());
        alertBuilder.setTitle(R.string.dialog_title_pak_login_error);
        // buildErrorMessage reads accountType and accountName, so it must run after they are
        // restored above.
        alertBuilder.setMessageText(buildErrorMessage());
        alertBuilder.setPositiveButton(R.string.ok, R.drawable.ic_done_white, retryListener);
        return alertBuilder.create();
    }
}
