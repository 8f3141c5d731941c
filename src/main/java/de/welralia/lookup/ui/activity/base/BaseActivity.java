/*
 * Base screen for the app's activities. When the base context is attached it applies the saved or
 * default language, and on create it sets the window and the action bar. After create it lays a
 * full-screen progress overlay over the content and keeps that overlay matched to library updates,
 * annotation sync or a subclass-supplied ProgressSource. Reader listeners are registered in
 * onPostCreate and removed in onDestroy, while account and sync-state listeners live only between
 * onResume and onPause. Most events go to the static Callbacks or ErrorMessages helpers or show a
 * dialog, and many stay empty so subclasses can override them.
 */
package de.welralia.lookup.ui.activity.base;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.AccountsActivity;
import de.welralia.lookup.ui.activity.GadgetsActivity;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationBaseActivity;
import de.welralia.lookup.ui.fragment.LoginFailedFragment;

import java.util.List;
import java.util.Objects;

import unnamed.SyncStateListener;
import unnamed.ErrorMessages;
import unnamed.SyncState;
import unnamed.ReaderListeners;
import unnamed.LibraryUpdateState;
import unnamed.LocaleUtils;
import unnamed.Accounts;
import unnamed.Callbacks;
import unnamed.ErrorInfo;
import unnamed.SessionUtils;
import unnamed.AlertDialogBuilder;
import unnamed.DeviceUtils;

/**
 * One instance receives account, reader and sync-state events through the three listener
 * interfaces; subclasses override the empty handlers and the two progress hooks to react to them.
 */
@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity
        implements Accounts.Listener, ReaderListeners.Listener, SyncStateListener<SyncState> {

    /**
     * Subclasses use this to supply their own overlay text; it is checked only after the
     * library-update and annotation-sync cases, so it has the lowest priority, and getStatus is
     * called twice on one refresh.
     */
    public interface ProgressSource {
        interface ProgressStatus {

            String getText();
            boolean isVisible();
        }

        ProgressStatus getStatus();
    }


    /**
     * These two fields stay null until onPostCreate inflates the overlay, and
     * refreshProgressOverlay dereferences them without a check, so the refresh must not run before
     * onPostCreate.
     */
    private View progressOverlay;
    private TextView progressStage;
    /**
     * Null means the subclass has no progress of its own to show; the refresh then skips this
     * case.
     */
    private ProgressSource progressSource;

    @Override
    public void onSessionExpired() {
        SessionUtils.handleSessionExpired(this);
    }

    /**
     * Runs once on destroy, starting at the content root, and recurses depth-first through the
     * tree to drop drawables and bitmaps so the torn-down views no longer hold them.
     */
    @SuppressLint("NewApi")
    private void unbindDrawables(View view) {
        // The match is on the simple class name, so only a view whose name contains
        // CircleImageView and whose direct parent is a SwipeRefreshLayout is skipped, and so is
        // its subtree.
        if (view.getClass().getSimpleName().contains("CircleImageView") && view.getParent() instanceof SwipeRefreshLayout) {
            // leave the refresh indicator of a SwipeRefreshLayout untouched
        } else {
            if (view.getBackground() != null) {
                // Clearing the callback first detaches the drawable from the view before the
                // background reference is dropped.
                view.getBackground().setCallback(null);
                view.setBackground(null);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                // Children are cleared before their parent removes them, so every descendant gets
                // visited; the child count stays the same during the loop because the recursion
                // only removes grandchildren.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                try {
                    // AdapterView does not support removeAllViews and throws, so its children are
                    // cleared but left attached.
                    if (!(view instanceof AdapterView)) {
                        ((ViewGroup) view).removeAllViews();
                    }
                } catch (Exception e) {
                    // A failure here is only logged, so destroy goes on even if one group refuses
                    // to drop its children.
                    Log.e(getClass().getSimpleName(), "unbindDrawables: failed to remove all sub-views");
                    e.printStackTrace();
                }
            }
        }
    }

    protected void setProgressSource(ProgressSource progressSource) {
        this.progressSource = progressSource;
    }

    /**
     * Defaults to false, so the base class never shows the annotation-sync message; a subclass
     * returns true to opt in.
     */
    protected boolean isSyncingAnnotations() {
        return false;
    }

    /**
     * Same opt-in as above, but for the library-update message.
     */
    protected boolean isLibraryUpdateInProgress() {
        return false;
    }

    @Override
    public void onAnnotationError(ErrorInfo errorInfo) {
        Callbacks.handleAnnotationError(this, errorInfo);
    }

    @Override
    public void onDocumentChanged(Document doc, Version version) {
    }

    @Override
    public void onDocumentError(Document doc, Version version, ErrorInfo info) {
    }

    @Override
    public void onSyncStateChanged(SyncState syncState) {
        // The refresh touches views, so it is posted to the main thread; it runs at once if
        // already on that thread.
        runOnUiThread(this::refreshProgressOverlay);
    }

    /**
     * Cases are checked in a fixed priority order. For example, if the library update is STARTED
     * and the subclass opts in, the library text is shown even while annotations are also syncing.
     * A global state that is active but not opted into falls through to the next case, and if
     * nothing matches the overlay is hidden.
     */
    protected void refreshProgressOverlay() {
        boolean updateLibrary = App.getServices().getLibraryUpdateState().getState() == LibraryUpdateState.Status.STARTED
                && isLibraryUpdateInProgress();
        boolean syncAnnotations = App.getServices().getSyncState().getState() == SyncState.State.ANNOTATIONS_SYNCING
                && isSyncingAnnotations();
        if(updateLibrary) {
            progressOverlay.setVisibility(View.VISIBLE);
            progressStage.setText(R.string.library_update_in_progress);
        } else if(syncAnnotations) {
            progressOverlay.setVisibility(View.VISIBLE);
            progressStage.setText(R.string.annotations_sync_in_progress);
        } else if(progressSource != null && progressSource.getStatus().isVisible()) {
            progressOverlay.setVisibility(View.VISIBLE);
            progressStage.setText(progressSource.getStatus().getText());
        } else {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Language resolution happens here because resources must be localized before the activity
        // reads any of them.
        Context context = base;
        String language = DeviceUtils.getSavedLanguage();
        // An empty or null saved language means none was saved, so the language of the device's
        // default locale is used instead.
        boolean languageNotSaved = TextUtils.isEmpty(language);
        if (languageNotSaved)
            language = LocaleUtils.getDefaultLocale().getLanguage();
        context = LocaleUtils.wrapContext(context, language);

        if (languageNotSaved)
            DeviceUtils.saveLanguage(context.getResources().getString(R.string.locale));

        // Passing the wrapped context to super makes every resource this activity loads use the
        // chosen language.
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones get a fullscreen window and tablets keep the status bar.
        if (!DeviceUtils.isTablet()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // setupActionBar fails with a NullPointerException if the theme provides no action bar.
        setupActionBar();
    }

    @Override
    protected void onDestroy() {
        // Removed here rather than in onPause, because it was added in onPostCreate and should
        // receive reader events while the screen is paused or stopped.
        App.getReaderListeners().removeListener(this);
        // android.R.id.content holds both the subclass layout and the overlay added with
        // addContentView, so both get unbound.
        unbindDrawables(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // These two removals pair with the additions in onResume, so a paused screen gets no
        // account or sync-state events.
        App.getServices().getSyncState().removeListener(this);
        App.getAccountService().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Inflated here rather than in onCreate so the subclass layout set in onCreate already
        // exists; added last with MATCH_PARENT, the overlay sits above it and covers the whole
        // content area.
        progressOverlay = View.inflate(this, R.layout.view_progress_overlay, null);
        progressStage = progressOverlay.findViewById(R.id.progress_stage);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addContentView(progressOverlay, params);

        // The reader listener is added after the overlay exists, so a reader callback that
        // refreshes the overlay finds its views ready.
        App.getReaderListeners().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAccountService().addListener(this);
        App.getServices().getSyncState().addListener(this);
        // Refreshing on resume catches sync or update state changes that happened while the
        // listeners were removed.
        refreshProgressOverlay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The store is flushed each time the activity becomes visible.
        App.getStore().flush();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only these four screen types get the flag, and it is reapplied each time the window
        // gains focus; SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION lays the content out as if the
        // navigation bar were hidden.
        if (hasFocus && (this instanceof LibraryActivity
                || this instanceof ReaderActivity
                || this instanceof AccountsActivity
                || this instanceof AdministrationBaseActivity
        )) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onPakSyncStarted(String login) {
        Callbacks.handlePakSyncStarted(this, login);
    }

    @Override
    public void onSyncComplete() {
        refreshProgressOverlay();
    }

    @Override
    public void onSyncFinished() {
        refreshProgressOverlay();
    }

    @Override
    public void onReaderLoginResult(ErrorInfo errorInfo, ReaderLoginDTO readerLoginDTO) {
        Callbacks.handleReaderLoginResult(this, errorInfo, readerLoginDTO);
    }

    @Override
    public void onReaderError(ErrorInfo errorInfo) {
        // Reader-blocked errors get no generic dialog here.
        if (!ErrorMessages.isReaderBlockedException(errorInfo)) {
            ErrorMessages.showErrorFromException(this, errorInfo, -1)
                    .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onAccountError(ErrorInfo errorInfo) {
        Callbacks.handleAccountError(this, errorInfo);
    }

    @Override
    public void onOperationError(ErrorInfo errorInfo) {
        Callbacks.handleOperationError(this, errorInfo);
    }

    @Override
    public void onPakActivationResult(Pak pak, String activated) {
        // The MAC-limit result is checked before the blocked test and opens LoginFailedFragment
        // with the PAK's credentials. A blocked message shows nothing. A PAK bound to another
        // reader account starts a binding request instead of showing an error, and any other
        // result shows the activation-failure dialog for that PAK login.
        if (activated.equals("limit.of.mac.was.exceeded")) {
            LoginFailedFragment
                    .newInstance(pak.getLogin(), pak.getPassword(), null
                            , GadgetsActivity.AccountType.PAK)
                    .show(getSupportFragmentManager(), LoginFailedFragment.TAG);
        } else if (!ErrorMessages.isReaderBlockedMessage(activated)) {
            if("pak.is.bound.to.other.reader.account".equals(activated)) {
                App.getAccountService().requestPakBinding(pak.getLogin());
            } else {
                ErrorMessages.showErrorMessage(this, activated, R.string.accounts_toast_pak_activation_failure, pak.getLogin())
                        .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onPakDeactivated(String login, String error) {
        // Deactivation errors carrying the reader-blocked message are not shown.
        if (!ErrorMessages.isReaderBlockedMessage(error)) {
            ErrorMessages.showErrorMessage(this, error, R.string.accounts_toast_pak_deactivation_error, login)
                    .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onReaderBlockedResult(boolean blockedResult) {
        // The dialog, with the session's last error, is shown only when blockedResult is false.
        if (!blockedResult) {
            ErrorMessages.showErrorMessage(this, App.getReaderSession().getLastError(), R.string.reader_is_blocked)
                    .setNeutralButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onReaderLoggedIn() {
        // A sync already running is asked to resync. Otherwise a new sync starts only when
        // annotations are not syncing, so the two never overlap; onPakSynced uses the same rule.
        if (App.getReaderSession().isInSync()) {
            App.getReaderSession().requestResync();
        } else if(App.getServices().getSyncState().getState() != SyncState.State.ANNOTATIONS_SYNCING) {
            App.getReaderSession().startSync();
        }
    }

    @Override
    public void onReaderLoggedOut() {
    }

    public ActionBar requireActionBar() {
        // Throws NullPointerException instead of returning null, so callers may chain calls on the
        // result.
        return Objects.requireNonNull(getActionBar());
    }

    protected void setupActionBar() {
        ActionBar ab = requireActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onGadgetsReceived(List<GadgetNameAndMac> gadgetsDtos) {
        Callbacks.handleGadgetsReceived(this, gadgetsDtos);
    }

    @Override
    public void onMessageReceived(String message) {
        Callbacks.handleMessage(this, message);
    }

    @Override
    public void onSocialNetChanged(SocialNet socialNet, boolean connected) {
        Callbacks.handleSocialNetChanged(this, socialNet, connected);
    }

    @Override
    public void onLoggedOut() {
        Callbacks.handleLoggedOut(this);
    }

    @Override
    public void onPakStatusResult(String pakStatus, ErrorInfo errorInfo) {
        Callbacks.handlePakStatusResult(this, pakStatus, errorInfo);
    }

    @Override
    public void onPakOperationResult(String pakLogin, ErrorInfo errorInfo) {
        Callbacks.handlePakOperationResult(this, pakLogin, errorInfo);
    }

    @Override
    public void onPakStatusChanged(String pakLogin, String error) {

    }

    @Override
    public void onPakMessage(String message) {

    }

    @Override
    public void onErrorInfo(ErrorInfo errorInfo) {
        ErrorMessages.showErrorFromException(this, errorInfo, -1)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    @Override
    public void onPakBoundSuccess(List<Pak> boundPaks) {
        // The header comes first and each bound login goes on its own line; for PAKs "a" and "b"
        // the message is header, newline, a, newline, b, and an empty list gives the header alone.
        StringBuilder sb = new StringBuilder(getString(R.string.accounts_dialog_pakreader_bound_success));
        for (Pak p : boundPaks) {
            sb.append("\n").append(p.getLogin());
        }
        new AlertDialogBuilder(this)
                .setMessage(sb.toString())
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .setTitle(R.string.dialog_title_information)
                .create()
                .show();
    }

    @Override
    public void onPakUnbindError(ErrorInfo errorInfo) {
        Callbacks.handlePakUnbindError(this, errorInfo);
    }

    @Override
    public void onPakBoundToOtherReader(String pakLogin, String errorMessage) {
        ErrorMessages.showErrorMessage(this, errorMessage, R.string.pak_is_bound_to_other_reader_account, pakLogin)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    @Override
    public void onPakBoundToAccounts(String pakLogin, String[] accountLogins) {
        // The generic message stays when accountLogins is null or empty.
        String message = getString(R.string.pak_is_bound_to_other_reader_account, pakLogin);
        if (accountLogins != null) {
            if (accountLogins.length == 1) {
                // A single login containing "@" is treated as an email and shown raw; any other
                // single login is shown through its account display name.
                if (accountLogins[0].contains("@")) {
                    message = getString(R.string.pak_is_bound_to_single_email_account, accountLogins[0]);
                } else {
                    message = getString(R.string.pak_is_bound_to_single_social_account, Accounts.getAccountDisplayName(accountLogins[0], this));
                }
            } else if (accountLogins.length > 1) {
                // Two or more logins are shown by display name and joined with ", ", e.g. two
                // accounts give "Name1, Name2" inside the multiple-accounts text.
                StringBuilder sb = new StringBuilder();
                boolean notFirst = false;
                for (String accountLogin : accountLogins) {
                    if (notFirst) {
                        sb.append(", ");
                    }
                    sb.append(Accounts.getAccountDisplayName(accountLogin, this));
                    notFirst = true;
                }
                message = getString(R.string.pak_is_bound_to_multiple_accounts, sb);
            }
        }
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    @Override
    public void onPakDeviceResult(String errorMessage, String errorDescription, ErrorInfo errorInfo) {
        Callbacks.handlePakDeviceResult(this, errorMessage, errorDescription, errorInfo);
    }

    @Override
    public void onReaderDeviceResult(ErrorInfo errorInfo) {
        Callbacks.handleReaderDeviceResult(this, errorInfo);
    }

    @Override
    public void onProviderLogin(String type, ReaderLoginProvider provider) {
        Callbacks.handleProviderLogin(this, type, provider);
    }

    @Override
    public void onGadgetsFetched(String requestor, List<GadgetNameAndMac> gadgets) {
        Callbacks.handleGadgetsFetched(this, requestor, gadgets);
    }

    @Override
    public void onPaksChecked(List<Pak> extraPaks) {
        // Each PAK is handled on its own, so several failed PAKs can open several dialogs or
        // fragments at once. PAKs with the reader-blocked message are skipped, the MAC-limit error
        // opens LoginFailedFragment, and any other error gets a warning dialog.
        for (Pak pak : extraPaks) {
            if (!ErrorMessages.isReaderBlockedMessage(pak.getError())) {
                if (pak.getError().equals("limit.of.mac.was.exceeded")) {
                    LoginFailedFragment.newInstance(pak.getLogin(), pak.getPassword(), null
                            , GadgetsActivity.AccountType.PAK)
                            .show(getSupportFragmentManager(), LoginFailedFragment.TAG);
                } else {
                    ErrorMessages.showErrorMessage(this, pak.getError(), -1, pak.getLogin())
                            .setTitle(R.string.dialog_title_warning)
                            .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    public void onErrorResult(ErrorInfo errorInfo) {
        Callbacks.handleErrorResult(this, errorInfo);
    }

    @Override
    public void onPakSynced(Pak pak, boolean synced) {
        // Same resync-or-start rule as onReaderLoggedIn, applied whenever a PAK finishes syncing.
        if(App.getReaderSession().isInSync()) {
            App.getReaderSession().requestResync();
        } else if(App.getServices().getSyncState().getState() != SyncState.State.ANNOTATIONS_SYNCING) {
            App.getReaderSession().startSync();
        }
    }

    @Override
    public void onPakChanged(Pak pak, boolean addedorRemoved) {

    }

    @Override
    public void onDeviceBlockedResult(boolean deviceBlocked) {
        Callbacks.handleDeviceBlocked(this, deviceBlocked);
    }

    // Events that only some screens act on; the library screen overrides them.

    @Override
    public void onPakStateChanged(Pak pak, boolean isOffline) {
    }

    @Override
    public void onPaksLoaded(List<Pak> paks) {
    }

    @Override
    public void onLibraryUpdated() {
        // Posted to the main thread so the overlay's library message clears once the update ends.
        runOnUiThread(this::refreshProgressOverlay);
    }

    @Override
    public void onMessage(String appMessage, String pakMessage) {
    }

    @Override
    public void onVersionLoaded(Document document, Version version) {
    }

    @Override
    public void onPakError(Pak pak, String error) {
    }

    @Override
    public void onAccountChanged() {
    }

    @Override
    public void onLoginChanged(boolean isLoggedIn) {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onLoginResult(ErrorInfo errorInfo, ReaderLoginDTO result) {
    }
}
