package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Pak;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.welralia.lookup.App;

/**
 * The PAK and reader accounts: their requests to the server, the requests still pending, and the
 * listeners told of the outcome. App hands out this one object under several names.
 */
public class Accounts {

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AccountsListener> accountsListeners = new CopyOnWriteArrayList<>();
    private final List<ReadRightsListener> readRightsListeners = new CopyOnWriteArrayList<>();
    /** The requests still pending, by action and target. */
    private final Map<String, Credentials> pending = new ConcurrentHashMap<>();

    /**
     * A request still pending: what it does, on which kind of account, and with which input.
     */
    public static class Credentials {
        public String login;
        public String password;
        public String newPassword;
        public SocialNet socialNet;

        public enum Action {
            LOGIN, LOGOUT, PASSWORD_SAVING, SOCIAL_LOGIN, RABRS_AUTH, REGISTRATION, SOCIAL_REGISTRATION, LOADING_GADGETS
        }

        public enum Target {
            PAK, READER
        }
    }

    /**
     * Account events. Every method has an empty default, so implementers take only the ones they
     * need.
     */
    public interface Listener {
        default void onPakLoggedOut(Pak pak, boolean success) {}
        default void onPaksUpdated(List<Pak> paks) {}
        default void onPakActivated(Pak pak, boolean wasAdded) {}
        default void onPakRequestStarted(String login, String password) {}
        default void onAccountsChanged() {}
        default void onPaksRestored(List<Pak> paks) {}
        default void onPakActivationFailed(Pak pak, String errorKey) {}
        default void onLoginOptionsReceived(String login, String[] options) {}
        default void onReaderChanged(boolean isHouseReader) {}
        default void onReaderLoginFailed(String readerIdentity, String message) {}
        default void onLoggedIn() {}
        default void onLoggedOut() {}
        default void onPasswordChanged(String email, String oldPassword) {}
        default void onLoginError(ErrorInfo e) {}
        default void onAccountReset() {}
        default void onPasswordSaved(String email) {}
        default void onPasswordSaveError(ErrorInfo e) {}
        default void onNewPasswordSent() {}
        default void onAccountError(ErrorInfo e) {}
        default void onReaderRequestError(ErrorInfo e) {}
        default void onSocialLoginResult(SocialNet socialNet, boolean success) {}
        default void onCredentialsChanged(String provider, String email) {}
        default void onReaderLoggedIn(String email, ReaderLoginProvider loginProvider) {}
        default void onReaderStatusError(String email, ErrorInfo e) {}
        default void onNetworkChanged(boolean isInternetReachable) {}
        default void onReaderStateReset() {}
        default void onKeysReceived(String authType, String[] authKeys) {}
        default void onPakLinkRequested(String authType, String secret) {}
        default void onPakLinkError(ErrorInfo e) {}
        default void onPakError(ErrorInfo e) {}
        default void onPakRegisterError(ErrorInfo e) {}
        default void onLibraryUpdated(String pakId) {}
        default void onPakLinkedChanged(Pak pak, boolean deactivated) {}
        default void onPakLinked(Pak pak, boolean isNewPak) {}
        default void onPakNameChanged(Pak pak, String newName) {}
        default void onPakDeviceError(String pakId, String deviceId, ErrorInfo e) {}
        default void onSyncChanged(boolean needComputeBinding) {}
        default void onReadersLoaded(List<?> readers) {}
        default void onPaksLoaded(List<Pak> paks) {}
        default void onAccountsLoaded(List<?> accounts) {}
        default void onProvidersFetched(String email, List<?> socialNets) {}
        default void onPasswordResetFailed(ErrorInfo e) {}
        default void onReaderLoginFailed(ErrorInfo e, ReaderLoginDTO login) {}
        default void onReaderError(String email, ErrorInfo e) {}
        default void onRabrsAuthRequested(String url) {}
        default void onReaderLoginResult(ErrorInfo e, ReaderLoginDTO login) {}
        default void onOperationError(ErrorInfo e) {}
        default void onPakActivationResult(Pak pak, String errorKey) {}
        default void onPakDeactivated(String login, String errorKey) {}
        default void onReaderLoggedIn() {}
        default void onReaderLoggedOut() {}
        default void onSocialNetChanged(SocialNet socialNet, boolean connected) {}
        default void onPakStatusChanged(String login, String error) {}
        default void onPakMessage(String message) {}
        default void onPakOperationResult(String login, ErrorInfo e) {}
        default void onPakBoundSuccess(List<Pak> boundPaks) {}
        default void onPakUnbindError(ErrorInfo e) {}
        default void onPakBoundToOtherReader(String login, String errorKey) {}
        default void onPakBoundToAccounts(String login, String[] accountLogins) {}
        default void onProviderLogin(String type, ReaderLoginProvider provider) {}
        default void onPaksChecked(List<Pak> paks) {}
        default void onPakChanged(Pak pak, boolean addedOrRemoved) {}
        default void onPakStateChanged(Pak pak, boolean isOffline) {}
        default void onPakError(Pak pak, String error) {}
        default void onAccountChanged() {}
        default void onLoginChanged(boolean isLoggedIn) {}
        default void onLogout() {}
        default void onLoginResult(ErrorInfo e, ReaderLoginDTO login) {}
        default void onGadgetsReceived(List<GadgetNameAndMac> gadgets) {}
        default void onGadgetsFetched(String requestor, List<GadgetNameAndMac> gadgets) {}
        default void refreshPakGadgets(String login, String password) {}
        default void refreshReaderGadgets(String login) {}
        default void onPakStatusResult(String login, ErrorInfo e) {}
        default void onReaderStatusResult(String login, ErrorInfo e) {}
        default void onPakDeviceResult(String login, String password, ErrorInfo e) {}
        default void onReaderDeviceResult(ErrorInfo e) {}
    }

    /**
     * A social account login is shown as given; a name for it is not known here.
     */
    public static String getAccountDisplayName(String login, Context context) {
        return login;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addAccountsListener(AccountsListener listener) {
        accountsListeners.add(listener);
    }

    public void removeAccountsListener(AccountsListener listener) {
        accountsListeners.remove(listener);
    }

    public boolean isReaderLoggedIn() {
        return App.getReaderAccount().isLoggedIn();
    }

    public boolean isLoggedIn() {
        return isReaderLoggedIn();
    }

    /** The logged-in reader's login; null when no reader is stored. */
    public String getAccountName() {
        return App.getReaderAccount().getLogin();
    }

    public void addReadRightsListener(ReadRightsListener listener) {
        readRightsListeners.add(listener);
    }

    public void removeReadRightsListener(ReadRightsListener listener) {
        readRightsListeners.remove(listener);
    }

    /** Syncs the account with the server; the outcome goes to the read-rights listeners. */
    public void sync() {
        // TODO(accounts): check the reader's read rights on the server and tell readRightsListeners.
    }

    /**
     * The user declined to connect the stored account to this library: the reader's logout is
     * queued, and while it is pending the library neither asks again nor loads.
     */
    public void declineConnection() {
        Credentials logout = new Credentials();
        logout.login = getAccountName();
        pending.put(Credentials.Action.LOGOUT + "/" + Credentials.Target.READER, logout);
    }

    public boolean needsFullSync() {
        // TODO(accounts): true while the account's data have not been synced in full.
        return false;
    }

    public void startFullSync() {
        // TODO(accounts): sync the account's data in full.
    }

    public void syncAnnotations() {
        // TODO(annotations): sync the reader's annotations.
    }

    /** The pending request of this kind, or null. */
    public Credentials findCredentials(Credentials.Action action, Credentials.Target target) {
        return pending.get(action + "/" + target);
    }

    /** The pending request of this kind for this login, or null. */
    public Credentials findCredentials(Credentials.Action action, Credentials.Target target, String login) {
        Credentials credentials = findCredentials(action, target);
        return credentials != null && TextUtils.equals(credentials.login, login) ? credentials : null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TODO(accounts): finish a social login with the result of its activity.
    }

    public void loginPak(String login, String password) {
        // TODO(accounts): activate the PAK on the licence server.
    }

    public void logoutPak(String login) {
        // TODO(accounts): deactivate the PAK on the licence server.
    }

    public void requestPakBinding(String login) {
        // TODO(accounts): bind the PAK to the logged-in reader.
    }

    public void loginReader(String email, String password) {
        // TODO(accounts): sign the reader in; a failure goes to both onReaderLoginFailed(e, login)
        // and onReaderLoginResult(e, login).
    }

    public void logoutReader() {
        // TODO(accounts): sign the reader out.
    }

    public void registerReader(String email, String password) {
        // TODO(accounts): register a new reader.
    }

    public void resendActivation(String login) {
        // TODO(accounts): send the reader's activation mail again.
    }

    public void restoreReaderPassword(String email) {
        // TODO(accounts): have a new password sent to the reader.
    }

    public void changeReaderPassword(String oldPassword, String newPassword) {
        // TODO(accounts): change the reader's password.
    }

    public void loginWithProvider(Activity activity, String providerName, boolean register) {
        // TODO(accounts): sign in through an OpenID provider.
    }

    public void loginWithFacebook(Activity activity, boolean register) {
        // TODO(accounts): sign in through Facebook.
    }

    public void loginWithTwitter(Activity activity, boolean register) {
        // TODO(accounts): sign in through Twitter.
    }

    public void loginWithGoogle(Activity activity, boolean register) {
        // TODO(accounts): sign in through Google.
    }

    public void startRabrsAuth(String returnUrl) {
        // TODO(accounts): ask for the RABRS login page that returns to returnUrl.
    }

    public void activateRabrs(String asPakId, String email, String password) {
        // TODO(accounts): activate the RABRS login.
    }

    public void loadPakGadgets(String login, String password) {
        // TODO(accounts): load the PAK's gadgets from the licence server; the reply must come
        // later than the call (GadgetsActivity listens only after it asks).
    }

    public void loadReaderGadgets(String login, String password, ReaderLoginProvider provider) {
        // TODO(accounts): load the reader's gadgets.
    }

    public void disassociatePakGadget(String login, String password, String ifv) {
        // TODO(accounts): remove the gadget from the PAK, then refreshPakGadgets(login, password).
    }

    public void disassociateReaderGadget(String ifv, String login, String password, ReaderLoginProvider provider) {
        // TODO(accounts): remove the gadget from the reader, then refreshReaderGadgets(login).
    }
}
