/*
 * Runs PAK requests, reader sign-in calls and annotation syncs off the main thread, and reports
 * each outcome to listeners on the main thread. PAK requests and read-rights checks queue on one
 * single-thread executor and annotation syncs on another, while every reader call starts its own
 * thread through an ApiRequest. A request that must be tracked goes into pending under an
 * "action/target" key before it is sent and leaves when its reply is handled, so findCredentials
 * shows what is in flight. Listener lists are copy-on-write, so a listener added or removed during
 * a notification does not disturb the loop already running.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Pak;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.welralia.lookup.App;

/**
 * The PAK and reader accounts: their requests to the server, the requests still pending, and the
 * listeners told of the outcome. App hands out this one object under several names.
 */
public class Accounts {

    /**
     * Three lists for three kinds of listener: Listener hears every account event,
     * AccountsListener only the change of signed-in reader that notifyAccountChanged reports, and
     * ReadRightsListener only the outcome of sync().
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AccountsListener> accountsListeners = new CopyOnWriteArrayList<>();
    private final List<ReadRightsListener> readRightsListeners = new CopyOnWriteArrayList<>();
    /** The requests still pending, by action and target. */
    private final Map<String, Credentials> pending = new ConcurrentHashMap<>();
    /** Whether the signed-in reader's data were synced in full. */
    private volatile boolean fullySynced;
    /**
     * Posts reader-call replies and annotation-change notices to the main thread, where listeners
     * are told.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A request still pending: what it does, on which kind of account, and with which input.
     */
    public static class Credentials {
        /**
         * login stays null for social and RABRS requests, whose reader is known only from the
         * answer; password stays null for logouts and gadget loads.
         */
        public String login;
        public String password;
        /**
         * Set only by changeReaderPassword, which keeps the old password in password.
         */
        public String newPassword;
        /**
         * readerPending sets NONE, and social and RABRS requests then overwrite it; PAK and gadget
         * requests leave it null.
         */
        public SocialNet socialNet;

        /**
         * With Target this forms the pending key action + "/" + target, e.g. LOGIN and PAK give
         * "LOGIN/PAK", so only one request per pair is remembered and a newer one replaces the
         * older.
         */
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
        /**
         * logoutPak calls this with a null password before it queues the request.
         */
        default void onPakRequestStarted(String login, String password) {}
        default void onAccountsChanged() {}
        default void onPaksRestored(List<Pak> paks) {}
        /**
         * notifyPakRefused calls this and then onPakActivationResult for each listener.
         */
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
        /**
         * socialLogin calls this before signedIn stores the reader or reports the error, so it
         * comes ahead of onReaderLoggedIn.
         */
        default void onSocialLoginResult(SocialNet socialNet, boolean success) {}
        default void onCredentialsChanged(String provider, String email) {}
        /**
         * A reader sign-in calls, per listener, this, onLoggedIn, onReaderLoggedIn() and
         * onReaderStateReset, in that order.
         */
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
        /**
         * logoutPak calls this only on failure, just before onPakLoggedOut with success false.
         */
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
        /**
         * requestPakBinding sends this instead of onPakBoundToOtherReader when the error message
         * is "session.expired".
         */
        default void onSessionExpired() {}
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
        /**
         * Called after disassociatePakGadget succeeds; refreshReaderGadgets is the reader
         * counterpart and gets only the login.
         */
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

    /**
     * Asks the stored reader account, whereas needsFullSync and syncAnnotations check
     * App.getSession(); isLoggedIn gives this same answer.
     */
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
        // Queued on the PAK executor, so it runs after any PAK request already waiting; the
        // results are posted to the main thread.
        pakRequests.execute(() -> {
            try {
                com.google.gson.JsonObject answer = RequestBuilder.send("library", "readRights", new com.google.gson.JsonObject());
                // Any non-empty readRights array counts, e.g. one entry gives true and an empty
                // array gives false.
                boolean hasReadRights = answer.getAsJsonArray("readRights").size() > 0;
                pakHandler.post(() -> {
                    for (ReadRightsListener listener : readRightsListeners) {
                        listener.onReadRightsChecked(hasReadRights);
                    }
                });
            } catch (ErrorInfo e) {
                pakHandler.post(() -> {
                    for (ReadRightsListener listener : readRightsListeners) {
                        listener.onRequestFailed(e);
                    }
                });
            }
        });
    }

    /**
     * The user declined to connect the stored account to this library: the reader's logout starts,
     * and while it is pending the library neither asks again nor loads.
     */
    public void declineConnection() {
        // logoutReader puts LOGOUT/READER into pending at once, so findCredentials reports the
        // logout until its reply is handled.
        logoutReader();
    }

    /** True while a signed-in reader's data have not been synced in full since the sign-in. */
    public boolean needsFullSync() {
        // fullySynced is set by startFullSync and cleared only by a successful logoutReader, so
        // after a logout and a new sign-in this is true again.
        return App.getSession().isLoggedIn() && !fullySynced;
    }

    /** Syncs the versions' read rights and the annotations. */
    public void startFullSync() {
        // Set before the syncs run, not after they finish, so needsFullSync turns false even if a
        // sync then fails; another call starts the syncs again.
        fullySynced = true;
        App.getSyncManager().syncVersions();
        // Returns at once when the session is not logged in, while the versions sync above was
        // already started.
        syncAnnotations();
    }

    /** The id of the annotation sync that runs now; null while none runs. */
    private volatile String annotationSyncSession;
    // Annotation syncs run one at a time, off the main thread.
    private final java.util.concurrent.ExecutorService annotationSyncs = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        // Marked daemon so a queued or running sync does not keep the JVM from exiting.
        Thread thread = new Thread(r, "annotations-sync");
        thread.setDaemon(true);
        return thread;
    });

    /** An annotation as the sync sends and gets it, with its place (or null) and its contents. */
    private static class SyncedAnnotation {
        /**
         * Gson writes and reads these fields by name, so renaming one changes the JSON the sync
         * sends and expects.
         */
        Annotation annotation;
        AnnotationPlace place;
        List<AnnotationContent> contents;
    }

    /**
     * Readable from any thread; the field is volatile, so the sync thread's writes are seen.
     */
    public String getAnnotationSyncSession() {
        return annotationSyncSession;
    }

    /**
     * Sends the signed-in reader's changed and deleted annotations to the server and stores the
     * server's changes since the last sync; the sync state shows it meanwhile. A failed sync keeps
     * the local changes marked for the next one.
     */
    public void syncAnnotations() {
        // Checked on the calling thread, so a sync that is already queued still runs after a
        // logout.
        if (!App.getSession().isLoggedIn()) {
            return;
        }
        annotationSyncs.execute(() -> {
            // A new id per run, written only on the sync thread; runs are serial, so at most one
            // id is live.
            annotationSyncSession = UUID.randomUUID().toString();
            App.getServices().getSyncState().setState(SyncState.State.ANNOTATIONS_SYNCING);
            // Collects the versions of every annotation sent or received. Being a set, three
            // annotations on one version give one notice, and the finally block sends what was
            // gathered even after a failure.
            Set<Long> versions = new HashSet<>();
            try {
                List<SyncedAnnotation> sent = new ArrayList<>();
                // Takes every changed or deleted row and pairs it with its place and contents,
                // looked up by the annotation's UUID.
                for (Annotation annotation : App.getDatabase().query(Annotation.class, "is_changed = TRUE OR is_deleted = TRUE")) {
                    SyncedAnnotation item = new SyncedAnnotation();
                    item.annotation = annotation;
                    item.place = AnnotationStore.findPlace(annotation.getUuid());
                    item.contents = AnnotationStore.findContents(annotation.getUuid());
                    sent.add(item);
                }
                // The mark is kept per reader login, e.g. "annotation_sync_mark_reader1" for
                // reader1, and reads as 0 when that reader has none; with no stored reader, string
                // concatenation gives the suffix "null".
                String markKey = "annotation_sync_mark_" + getAccountName();
                JsonObject body = new JsonObject();
                body.addProperty("mark", App.getSettings().getPreferences().getLong(markKey, 0));
                body.add("annotations", RequestBuilder.GSON.toJsonTree(sent));
                // Throws ErrorInfo before any local row is touched, so on failure nothing is
                // cleared or deleted and the mark does not move.
                JsonObject answer = RequestBuilder.send("annotations", "sync", body);
                for (SyncedAnnotation item : sent) {
                    // Runs only after the server took the batch: deleted rows go for good, and
                    // changed rows get their flag cleared by saving that one column.
                    if (item.annotation.isDeleted()) {
                        App.getDatabase().deleteAnnotation(item.annotation.getUuid());
                    } else {
                        item.annotation.setChanged(false);
                        App.getDatabase().saveFields(item.annotation, "is_changed");
                    }
                    versions.add(item.annotation.getVersionId());
                }
                // The server's changes replace local rows: the old row is deleted first, then one
                // not marked deleted is stored again with its place and contents.
                for (SyncedAnnotation item : RequestBuilder.GSON.fromJson(answer.get("annotations"), SyncedAnnotation[].class)) {
                    App.getDatabase().deleteAnnotation(item.annotation.getUuid());
                    if (!item.annotation.isDeleted()) {
                        // Cleared so the next sync does not send the server's own change back to
                        // it.
                        item.annotation.setChanged(false);
                        App.getDatabase().save(item.annotation);
                        if (item.place != null) {
                            App.getDatabase().save(item.place);
                        }
                        for (AnnotationContent content : item.contents) {
                            App.getDatabase().save(content);
                        }
                    }
                    versions.add(item.annotation.getVersionId());
                }
                // Written only after every row was stored; if storing throws, the old mark stays
                // and the next sync starts from it.
                App.getSettings().getPreferences().edit().putLong(markKey, answer.get("mark").getAsLong()).apply();
            } catch (ErrorInfo e) {
                // The local changes stay marked, and the next sync sends them.
            } finally {
                // Done in finally, so a failed or thrown run does not leave the id set or the
                // state at ANNOTATIONS_SYNCING.
                annotationSyncSession = null;
                App.getServices().getSyncState().setState(SyncState.State.IDLE);
                // Open screens reload the versions touched, with their rows enabled again.
                mainHandler.post(() -> {
                    for (long versionId : versions) {
                        AnnotationEvents.notifyChanged(versionId);
                    }
                });
            }
        });
    }

    /** The pending request of this kind, or null. */
    public Credentials findCredentials(Credentials.Action action, Credentials.Target target) {
        // Builds the key the same way as the writers, e.g. LOGOUT and READER give "LOGOUT/READER".
        return pending.get(action + "/" + target);
    }

    /** The pending request of this kind for this login, or null. */
    public Credentials findCredentials(Credentials.Action action, Credentials.Target target, String login) {
        Credentials credentials = findCredentials(action, target);
        // TextUtils.equals counts two nulls as equal, so a null login matches the social and RABRS
        // requests, whose login is null.
        return credentials != null && TextUtils.equals(credentials.login, login) ? credentials : null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Social logins go straight to the sign-in service, so no activity result finishes one.
    }

    // PAK requests go to the licence server one at a time; their outcome reaches the listeners on
    // the main thread.
    private final java.util.concurrent.ExecutorService pakRequests = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "licence");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A second handler on the same main looper as mainHandler; both deliver to the main thread.
     */
    private final android.os.Handler pakHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Gson's addProperty stores a null password as JSON null, which is what logoutPak and
     * requestPakBinding send.
     */
    private static com.google.gson.JsonObject pakBody(String login, String password) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("login", login);
        body.addProperty("password", password);
        return body;
    }

    /**
     * Asks the licence server to activate the PAK. The PAK is kept only as the server keeps it;
     * this client stores none on its own, and reports a refusal.
     */
    public void loginPak(String login, String password) {
        Credentials request = new Credentials();
        request.login = login;
        request.password = password;
        // Recorded before queueing so findCredentials reports it at once, until the reply is
        // handled on the main thread.
        pending.put(Credentials.Action.LOGIN + "/" + Credentials.Target.PAK, request);
        pakRequests.execute(() -> {
            com.google.gson.JsonObject body = pakBody(login, password);
            String key;
            try {
                RequestBuilder.send("pak", "activate", body);
                // A null key means success, and then listeners hear nothing; an ErrorInfo's
                // message becomes the refusal key.
                key = null;
            } catch (ErrorInfo e) {
                key = e.getMessage();
            }
            // Copied into a final local because key is assigned in two branches, and the posted
            // lambda can capture only an effectively final variable.
            String refusal = key;
            pakHandler.post(() -> {
                pending.remove(Credentials.Action.LOGIN + "/" + Credentials.Target.PAK);
                if (refusal != null) {
                    // The refused PAK is the sent body parsed back into a Pak by Gson, so it holds
                    // only what the login and password fields map to.
                    notifyPakRefused(RequestBuilder.GSON.fromJson(body, Pak.class), refusal);
                }
            });
        });
    }

    /** Tells the listeners that the licence server refused the PAK with the error key. */
    public void notifyPakRefused(Pak pak, String errorKey) {
        // Each listener gets both callbacks before the next one is told.
        for (Listener listener : listeners) {
            listener.onPakActivationFailed(pak, errorKey);
            listener.onPakActivationResult(pak, errorKey);
        }
    }

    /** Gives the PAK up on the licence server; once it is given up, the store drops it. */
    public void logoutPak(String login) {
        Credentials request = new Credentials();
        request.login = login;
        pending.put(Credentials.Action.LOGOUT + "/" + Credentials.Target.PAK, request);
        for (Listener listener : listeners) {
            listener.onPakRequestStarted(login, null);
        }
        pakRequests.execute(() -> {
            ErrorInfo error = null;
            try {
                // Sends the login with a JSON null password.
                RequestBuilder.send("pak", "deactivate", pakBody(login, null));
            } catch (ErrorInfo e) {
                error = e;
            }
            ErrorInfo failure = error;
            pakHandler.post(() -> {
                pending.remove(Credentials.Action.LOGOUT + "/" + Credentials.Target.PAK);
                Pak pak = null;
                // Finds the stored PAK before any delete, so listeners get the object on success
                // too; with several matches the last one wins, and with none pak stays null.
                for (Pak stored : App.getLibrary().getPaks()) {
                    if (stored.getLogin().equals(login)) {
                        pak = stored;
                    }
                }
                if (failure == null) {
                    // Only a successful deactivation deletes the stored PAK; a failed one keeps
                    // it.
                    App.getDatabase().deletePak(login);
                }
                for (Listener listener : listeners) {
                    // On failure each listener first hears onPakDeactivated with the message, then
                    // onPakLoggedOut with false.
                    if (failure != null) {
                        listener.onPakDeactivated(login, failure.getMessage());
                    }
                    listener.onPakLoggedOut(pak, failure == null);
                    listener.onPaksUpdated(App.getLibrary().getPaks());
                }
            });
        });
    }

    /** Asks the licence server to bind the PAK to the signed-in reader. */
    public void requestPakBinding(String login) {
        // Not recorded in pending, and success is silent; only a failure reaches the listeners.
        pakRequests.execute(() -> {
            try {
                RequestBuilder.send("pak", "bind", pakBody(login, null));
            } catch (ErrorInfo e) {
                pakHandler.post(() -> {
                    if ("session.expired".equals(e.getMessage())) {
                        for (Listener listener : listeners) {
                            listener.onSessionExpired();
                        }
                        return;
                    }
                    for (Listener listener : listeners) {
                        listener.onPakBoundToOtherReader(login, e.getMessage());
                    }
                });
            }
        });
    }

    public void loginReader(String email, String password) {
        JsonObject body = readerBody(email, password);
        Credentials login = readerPending(Credentials.Action.LOGIN, email, password);
        readerCall("login", body, login, (answer, e) -> {
            if (e != null) {
                // The sent body is parsed back into a ReaderLoginDTO, so failure listeners see the
                // login as it was submitted.
                ReaderLoginDTO dto = RequestBuilder.GSON.fromJson(body, ReaderLoginDTO.class);
                for (Listener listener : listeners) {
                    listener.onReaderLoginFailed(e, dto);
                    listener.onReaderLoginResult(e, dto);
                }
                return;
            }
            // The token is stored before the account, and both before any listener is told, so the
            // callbacks already find the new reader.
            App.getSession().setToken(answer.get("token").getAsString());
            App.getReaderAccount().set(email, password, true);
            ReaderLoginProvider provider = App.getReaderAccount().getLoginProvider();
            for (Listener listener : listeners) {
                listener.onReaderLoggedIn(email, provider);
                listener.onLoggedIn();
                listener.onReaderLoggedIn();
                listener.onReaderStateReset();
            }
            // AccountsListeners are told only after every Listener has had all four callbacks.
            notifyAccountChanged();
        });
    }

    public void logoutReader() {
        // Records the logout under the current login, which is null when no reader is stored.
        Credentials logout = readerPending(Credentials.Action.LOGOUT, getAccountName(), null);
        readerCall("logout", new JsonObject(), logout, (answer, e) -> {
            if (e != null) {
                for (Listener listener : listeners) {
                    listener.onReaderRequestError(e);
                }
                return;
            }
            // Only a successful logout clears the session, the stored account and fullySynced;
            // after an error none of them changes.
            App.getSession().reset();
            App.getReaderAccount().set(null, null, false);
            fullySynced = false;
            for (Listener listener : listeners) {
                listener.onLoggedOut();
                listener.onLogout();
                listener.onReaderLoggedOut();
                listener.onAccountReset();
            }
            notifyAccountChanged();
        });
    }

    public void registerReader(String email, String password) {
        Credentials registration = readerPending(Credentials.Action.REGISTRATION, email, password);
        // A successful registration stores no token here; it goes to the reader service's
        // notifyAccountCreated with a null third argument, and errors go to onLoginError.
        readerCall("register", readerBody(email, password), registration, (answer, e) -> {
            if (e != null) {
                for (Listener listener : listeners) {
                    listener.onLoginError(e);
                }
            } else {
                App.getReaderService().notifyAccountCreated(email, password, null);
            }
        });
    }

    public void resendActivation(String login) {
        // A null request keeps this out of pending, and success is silent; only errors are
        // reported.
        readerCall("resendActivation", readerBody(login, null), null, (answer, e) -> {
            if (e != null) {
                for (Listener listener : listeners) {
                    listener.onReaderRequestError(e);
                }
            }
        });
    }

    public void restoreReaderPassword(String email) {
        JsonObject body = readerBody(email, null);
        // Not tracked in pending; every listener gets either onPasswordResetFailed or
        // onNewPasswordSent.
        readerCall("restorePassword", body, null, (answer, e) -> {
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onPasswordResetFailed(e);
                } else {
                    listener.onNewPasswordSent();
                }
            }
        });
    }

    public void changeReaderPassword(String oldPassword, String newPassword) {
        String email = getAccountName();
        Credentials saving = readerPending(Credentials.Action.PASSWORD_SAVING, email, oldPassword);
        // The pending entry keeps the old password in password and the new one here.
        saving.newPassword = newPassword;
        JsonObject body = readerBody(email, oldPassword);
        body.addProperty("newPassword", newPassword);
        readerCall("changePassword", body, saving, (answer, e) -> {
            if (e == null) {
                // The stored account takes the new password before listeners are told; on error it
                // keeps the old one.
                App.getReaderAccount().set(email, newPassword, true);
            }
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onPasswordSaveError(e);
                } else {
                    listener.onPasswordChanged(email, oldPassword);
                    listener.onPasswordSaved(email);
                }
            }
        });
    }

    /**
     * Same shape as pakBody: login and password, with a null argument becoming JSON null.
     */
    private static JsonObject readerBody(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("login", email);
        body.addProperty("password", password);
        return body;
    }

    /** Puts a plain (not social) request on the reader as pending and returns it. */
    private Credentials readerPending(Credentials.Action action, String email, String password) {
        Credentials credentials = new Credentials();
        credentials.login = email;
        credentials.password = password;
        credentials.socialNet = SocialNet.NONE;
        // Replaces any earlier request with the same action on READER, e.g. two loginReader calls
        // leave only the second under "LOGIN/READER".
        pending.put(action + "/" + Credentials.Target.READER, credentials);
        return credentials;
    }

    private void notifyAccountChanged() {
        // Private, and called only after a reader sign-in or a successful logout, from a reply on
        // the main thread.
        for (AccountsListener listener : accountsListeners) {
            listener.onAccountChanged();
        }
    }

    /** The answer of a sign-in call, or its error, on the main thread. */
    private interface ReaderReply {
        /**
         * onSuccess passes e as null and onError passes answer as null, so handlers test e first.
         */
        void onReply(JsonObject answer, ErrorInfo e);
    }

    /**
     * Sends a call to the sign-in service on a background thread. The request stays pending until
     * the reply, which comes on the main thread.
     */
    private void readerCall(String action, JsonObject body, Credentials request, ReaderReply reply) {
        // ApiRequest supplies the connection; buildRequest sets the "reader" path, the action, the
        // body and the session token, and both outcomes route to replyOnMain.
        ApiRequest<JsonObject> call = new ApiRequest<JsonObject>(App.getConnectionProvider()) {
            @Override
            protected void buildRequest(RequestBuilder builder) {
                // Makes the answer parse as a JsonObject for onSuccess.
                responseType = JsonObject.class;
                setAuthToken(getSession().getToken());
                builder.setPath("reader");
                builder.setAction(action);
                builder.setBody(body);
            }

            @Override
            protected void onSuccess(JsonObject answer) {
                replyOnMain(answer, null);
            }

            @Override
            protected void onError(ErrorInfo e) {
                replyOnMain(null, e);
            }

            private void replyOnMain(JsonObject answer, ErrorInfo e) {
                mainHandler.post(() -> {
                    // Removes by value, and Credentials has no equals, so this matches only this
                    // object: a newer request of the same kind stays in place, and a null request
                    // removes nothing. The removal runs before the reply, so handlers already see
                    // the request gone.
                    pending.values().remove(request);
                    reply.onReply(answer, e);
                });
            }
        };
        // Each call gets its own thread, e.g. "reader-login", so reader calls are not serialised
        // and replies can come back in any order.
        new Thread(call::execute, "reader-" + action).start();
    }

    public void loginWithProvider(Activity activity, String providerName, boolean register) {
        // The four entry points differ only in the provider they build for socialLogin.
        socialLogin(new ReaderLoginProvider(providerName), register);
    }

    public void loginWithFacebook(Activity activity, boolean register) {
        socialLogin(new ReaderLoginProvider(SocialNet.FACEBOOK), register);
    }

    public void loginWithTwitter(Activity activity, boolean register) {
        socialLogin(new ReaderLoginProvider(SocialNet.TWITTER), register);
    }

    public void loginWithGoogle(Activity activity, boolean register) {
        socialLogin(new ReaderLoginProvider(SocialNet.GOOGLEPLUS), register);
    }

    /** Signs in, as the reader that the network or provider names, at the sign-in service. */
    private void socialLogin(ReaderLoginProvider provider, boolean register) {
        // register picks SOCIAL_REGISTRATION over SOCIAL_LOGIN; both use the same "social" call.
        Credentials request = readerPending(register ? Credentials.Action.SOCIAL_REGISTRATION
                : Credentials.Action.SOCIAL_LOGIN, null, null);
        request.socialNet = provider.getType();
        JsonObject body = new JsonObject();
        // The provider's external value is the whole request; signedIn reads login, token and
        // password from the answer.
        body.addProperty("socnet", provider.toExternalValue());
        readerCall("social", body, request, (answer, e) -> {
            for (Listener listener : listeners) {
                listener.onSocialLoginResult(provider.getType(), e == null);
            }
            signedIn(answer, e, provider);
        });
    }

    public void startRabrsAuth(String returnUrl) {
        // Tracked as RABRS_AUTH with socialNet RABRS; on success each listener receives the url
        // from the answer.
        Credentials request = readerPending(Credentials.Action.RABRS_AUTH, null, null);
        request.socialNet = SocialNet.RABRS;
        JsonObject body = new JsonObject();
        body.addProperty("returnUrl", returnUrl);
        readerCall("rabrsPage", body, request, (answer, e) -> {
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onReaderRequestError(e);
                } else {
                    listener.onRabrsAuthRequested(answer.get("url").getAsString());
                }
            }
        });
    }

    public void activateRabrs(String asPakId, String email, String password) {
        JsonObject body = readerBody(email, password);
        body.addProperty("asPakId", asPakId);
        // Not tracked in pending; the answer is stored as a sign-in with RABRS as provider, like a
        // social one.
        readerCall("rabrsActivate", body, null, (answer, e) -> signedIn(answer, e, new ReaderLoginProvider(SocialNet.RABRS)));
    }

    /** Stores the reader that a social or RABRS sign-in answered with, or shows its error. */
    private void signedIn(JsonObject answer, ErrorInfo e, ReaderLoginProvider provider) {
        if (e != null) {
            for (Listener listener : listeners) {
                listener.onReaderRequestError(e);
            }
            return;
        }
        // The stored login and password come from the server's answer, which must carry login,
        // token and password.
        String login = answer.get("login").getAsString();
        App.getSession().setToken(answer.get("token").getAsString());
        App.getReaderAccount().set(login, answer.get("password").getAsString(), provider);
        // Unlike loginReader, this also hands the login to DeviceUtils.setAccountName.
        DeviceUtils.setAccountName(login);
        for (Listener listener : listeners) {
            listener.onReaderLoggedIn(login, provider);
            listener.onLoggedIn();
            listener.onReaderLoggedIn();
            listener.onReaderStateReset();
        }
        notifyAccountChanged();
    }

    public void loadPakGadgets(String login, String password) {
        // Has no ifv, so gadgetCall tracks it as LOADING_GADGETS/PAK and adds the pak flag.
        gadgetCall("gadgets", Credentials.Target.PAK, login, password, null, (answer, e) -> {
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onPakStatusResult(login, e);
                } else {
                    listener.onGadgetsFetched(login, gadgets(answer));
                }
            }
        });
    }

    public void loadReaderGadgets(String login, String password, ReaderLoginProvider provider) {
        // Same call without the pak flag, tracked as LOADING_GADGETS/READER, with reader callbacks
        // for the result.
        gadgetCall("gadgets", Credentials.Target.READER, login, password, null, (answer, e) -> {
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onReaderStatusResult(login, e);
                } else {
                    listener.onGadgetsReceived(gadgets(answer));
                }
            }
        });
    }

    public void disassociatePakGadget(String login, String password, String ifv) {
        // A non-null ifv keeps this out of pending; on success listeners get refreshPakGadgets.
        gadgetCall("disassociate", Credentials.Target.PAK, login, password, ifv, (answer, e) -> {
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onPakDeviceResult(login, password, e);
                } else {
                    listener.refreshPakGadgets(login, password);
                }
            }
        });
    }

    /**
     * Takes ifv first, whereas disassociatePakGadget takes it last.
     */
    public void disassociateReaderGadget(String ifv, String login, String password, ReaderLoginProvider provider) {
        gadgetCall("disassociate", Credentials.Target.READER, login, password, ifv, (answer, e) -> {
            for (Listener listener : listeners) {
                if (e != null) {
                    listener.onReaderDeviceResult(e);
                } else {
                    listener.refreshReaderGadgets(login);
                }
            }
        });
    }

    /**
     * A gadget call on the account; a list load stays pending as LOADING_GADGETS. The PAK's
     * gadgets are the licence server's, which the call names with "pak".
     */
    private void gadgetCall(String action, Credentials.Target target, String login, String password, String ifv, ReaderReply reply) {
        Credentials request = null;
        // Only list loads, with ifv null, are tracked; disassociations pass ifv and a null
        // request.
        if (ifv == null) {
            request = new Credentials();
            request.login = login;
            pending.put(Credentials.Action.LOADING_GADGETS + "/" + target, request);
        }
        JsonObject body = readerBody(login, password);
        // Added even when null, and then sent as JSON null.
        body.addProperty("ifv", ifv);
        if (target == Credentials.Target.PAK) {
            // READER calls leave the pak property out rather than sending false.
            body.addProperty("pak", true);
        }
        readerCall(action, body, request, reply);
    }

    private static List<GadgetNameAndMac> gadgets(JsonObject answer) {
        // Arrays.asList gives a fixed-size list over the parsed array, so listeners cannot add or
        // remove items.
        return Arrays.asList(RequestBuilder.GSON.fromJson(answer.get("gadgets"), GadgetNameAndMac[].class));
    }
}
