/*
 * Static default handlers, one per event, each taking the activity or Accounts.Listener the event
 * was meant for. All but handleMessage have empty bodies and ignore every argument, so calling
 * them has no effect. handleMessage alone shows something: an information dialog with the server's
 * text. The class holds no state, so the handlers may be called in any order and any number of
 * times.
 */
package unnamed;

import android.app.Activity;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;

import java.util.List;

/**
 * What a screen does with account and reader events that it does not handle itself. The screens
 * that show accounts, PAKs or gadgets override these events; everywhere else most of them need
 * nothing.
 */
public class Callbacks {

    /**
     * Drops the annotation error; nothing is shown or logged, whatever errorInfo holds.
     */
    public static void handleAnnotationError(Activity activity, ErrorInfo errorInfo) {
    }

    /**
     * No default reaction to the start of a PAK sync; the login is not used.
     */
    public static void handlePakSyncStarted(Activity activity, String login) {
    }

    /**
     * Ignores both the error and the login result, including null for either.
     */
    public static void handleReaderLoginResult(Activity activity, ErrorInfo errorInfo, ReaderLoginDTO result) {
    }

    public static void handleAccountError(Activity activity, ErrorInfo errorInfo) {
    }

    public static void handleOperationError(Activity activity, ErrorInfo errorInfo) {
    }

    /**
     * Gadget lists, empty or not, are ignored, as in handleGadgetsFetched with its requestor.
     */
    public static void handleGadgetsReceived(Activity activity, List<GadgetNameAndMac> gadgets) {
    }

    public static void handleGadgetsFetched(Activity activity, String requestor, List<GadgetNameAndMac> gadgets) {
    }

    /** A message from the server is shown to the user. */
    public static void handleMessage(Activity activity, String message) {
        // Built on the given activity, so it must run on the main thread while the activity is
        // still showing; the title and the OK button come from resources, and OK has no listener
        // of its own.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_title_information)
                .setMessage(message)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    public static void handleSocialNetChanged(Activity activity, SocialNet socialNet, boolean connected) {
    }

    /**
     * A logout needs no default reaction here.
     */
    public static void handleLoggedOut(Activity activity) {
    }

    public static void handlePakStatusResult(Activity activity, String login, ErrorInfo errorInfo) {
    }

    public static void handlePakOperationResult(Activity activity, String login, ErrorInfo errorInfo) {
    }

    public static void handlePakUnbindError(Activity activity, ErrorInfo errorInfo) {
    }

    /**
     * The PAK's login and password are passed in but not used or stored.
     */
    public static void handlePakDeviceResult(Activity activity, String login, String password, ErrorInfo errorInfo) {
    }

    public static void handleReaderDeviceResult(Activity activity, ErrorInfo errorInfo) {
    }

    public static void handleProviderLogin(Activity activity, String type, ReaderLoginProvider provider) {
    }

    public static void handleErrorResult(Activity activity, ErrorInfo errorInfo) {
    }

    /**
     * Neither a blocked nor an unblocked device changes anything here.
     */
    public static void handleDeviceBlocked(Activity activity, boolean deviceBlocked) {
    }

    // The default handling of account events for an Accounts.Listener that passes them on: none.

    public static void onPasswordChanged(Accounts.Listener listener, String email, String oldPassword) {
    }

    /**
     * Like the handlers above, these keep no state and return at once.
     */
    public static void onCredentialsChanged(Accounts.Listener listener, String provider, String email) {
    }

    public static void onReaderStatusError(Accounts.Listener listener, String email, ErrorInfo e) {
    }

    public static void onKeysReceived(Accounts.Listener listener, String authType, String[] authKeys) {
    }

    public static void onPakLinkRequested(Accounts.Listener listener, String authType, String secret) {
    }

    public static void onPakLinkError(Accounts.Listener listener, ErrorInfo e) {
    }

    public static void onAccountsChanged(Accounts.Listener listener) {
    }

    public static void onPakError(Accounts.Listener listener, ErrorInfo e) {
    }

    public static void onPakRegisterError(Accounts.Listener listener, ErrorInfo e) {
    }

    public static void onLibraryUpdated(Accounts.Listener listener, String pakId) {
    }

    public static void onPakLinkedChanged(Accounts.Listener listener, Pak pak, boolean deactivated) {
    }

    public static void onPakLinked(Accounts.Listener listener, Pak pak, boolean isNewPak) {
    }

    public static void onPakNameChanged(Accounts.Listener listener, Pak pak, String newName) {
    }

    public static void onPakDeviceError(Accounts.Listener listener, String pakId, String deviceId, ErrorInfo e) {
    }

    /**
     * needComputeBinding is ignored, so no binding is computed by default.
     */
    public static void onSyncChanged(Accounts.Listener listener, boolean needComputeBinding) {
    }

    /**
     * The loaded lists are typed List<?> and never read, so any element type is accepted.
     */
    public static void onReadersLoaded(Accounts.Listener listener, List<?> readers) {
    }

    public static void onPaksLoaded(Accounts.Listener listener, List<?> paks) {
    }

    public static void onAccountsLoaded(Accounts.Listener listener, List<?> accounts) {
    }

    public static void onProvidersFetched(Accounts.Listener listener, String email, List<?> socialNets) {
    }

    public static void onReaderError(Accounts.Listener listener, String email, ErrorInfo e) {
    }
}
