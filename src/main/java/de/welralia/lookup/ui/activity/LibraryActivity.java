/*
 * Drives the main library screen: it shows the documents in a RecyclerView as a grid or a list,
 * and routes item gestures, search, sorting, news and account buttons to app-wide services reached
 * through App's static getters. onCreate builds the helpers before the views and binds views
 * before wiring them, since the adapter needs the filter helper and bound fields. onResume
 * registers listeners and starts account and version syncing, and onPause removes the same
 * listeners. Loading the library goes through checkAccountState, which may first ask the user to
 * consent to the account connection. The current PendingIntentTask is handed to each library load
 * and is also run on stop, on recreation and after an intent is handled.
 */
package de.welralia.lookup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.api.impl.dto.ReaderLoginDTO;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.service.FcmRegistrationService;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.LibrarySortFragment;
import de.welralia.lookup.ui.fragment.NewsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.SubscribeToAnnotationGroupDialog;
import de.welralia.lookup.ui.fragment.UserSettingsFragment;
import de.welralia.lookup.ui.fragment.libraryversions.LibraryVersionsFragment;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AlertDialogBuilder;
import unnamed.Accounts;
import unnamed.AnnotationGroupListener;
import unnamed.AnnotationSyncTask;
import unnamed.ConnectionType;
import unnamed.DeviceUtils;
import unnamed.DownloadTask;
import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.FilterHelper;
import unnamed.ImageLoader;
import unnamed.IntentHandler;
import unnamed.KeyboardUtils;
import unnamed.LibraryAdapter;
import unnamed.LibraryItem;
import unnamed.LibraryItemDecoration;
import unnamed.LibraryItemState;
import unnamed.NewsStore;
import unnamed.PendingIntentCallback;
import unnamed.PendingIntentTask;
import unnamed.PreloadScrollListener;
import unnamed.ReadRightsListener;
import unnamed.Settings;
import unnamed.StoreHelper;
import unnamed.StoreProvider;
import unnamed.SyncCallback;
import unnamed.SyncManager;
import unnamed.ToastUtils;
import unnamed.Tracker;

/**
 * Registered as the listener for the versions fragment and the PDF fragment; requests that arrive
 * with a bare version id open the same purchase and print-shop dialogs that the item listener
 * opens.
 */
public class LibraryActivity
        extends BaseActivity
        implements LibraryVersionsFragment.Listener, PDFFragment.Listener
{
    private static final String logTag = "LibraryActivity";

    /**
     * Created in onCreate before setupLibraryView, because the adapter is built with it; its state
     * goes into the saved-instance bundle and is restored from it.
     */
    private FilterHelper filterHelper;
    /**
     * Returned from getStoreProvider and also used by the search button to open the store dialog.
     */
    private StoreHelper storeHelper;

    private RecyclerView libraryGrid;
    private EditText searchInput;
    private View actionBarSettingsView;
    private View actionBarUserSettingsView;
    private View actionBarLoginView;
    private View actionBarLoginIndicator;

    private SwipeRefreshLayout refreshLayout;

    private RadioButton gridModeButton;
    private RadioButton listModeButton;
    private View sortButton;
    private View newsButtonContainer;
    private View newsButton;
    private TextView newsUnreadCountView;
    private View searchButton;

    /**
     * Built in setupLibraryView and holds the selected item, view mode and search text; every
     * listener below dereferences it, so it must exist before any view callback can fire.
     */
    private LibraryAdapter adapter;
    private IntentHandler intentHandler;
    /**
     * Replaced on every new intent. It is passed to each library load and executed on recreation,
     * in onStop and after an intent has been handled.
     */
    private PendingIntentTask pendingIntentTask;
    /**
     * Tracks marked versions; it is paused and resumed with the activity and reloaded before each
     * adapter refresh.
     */
    private LibraryItemState libraryItemState;
    /** The account-consent question, while it is up. */
    private Dialog accountConnectionDialog;

    /**
     * Receives the adapter's item gestures. Each handler reads the item's versions from the
     * library, picks a version by its flags, and most end with clearSelection so the item's action
     * row closes after the action.
     */
    private final LibraryAdapter.ItemListener libraryItemListener = new LibraryAdapter.ItemListener() {
        // A second tap on the selected item deselects it. Another item is selected only if at
        // least one of its versions is downloaded and none is downloading. Example: versions
        // {downloaded} and {downloading} give isDownloaded=true and isDownloading=true, so nothing
        // changes.
        @Override
        public void onItemSelected(LibraryItem item) {
            LibraryItem currentItem = adapter.getSelectedItem();
            List<Version> versions = App.getLibrary().getVersions(item);

            boolean isDownloaded = false;
            boolean isDownloading = false;
            // The flags are ORed over every version, so a single matching version is enough to set
            // each one.
            for (Version version : versions) {
                isDownloaded |= version.isDownloaded();
                isDownloading |= version.isDownloading();
            }
            if (currentItem != null && currentItem.equals(item)) {
                LibraryActivity.this.clearSelection();
            }
            else if (isDownloaded && ! isDownloading) {
                // The old selection is cleared first so its row is redrawn without the highlight
                // before the new item is set and redrawn.
                LibraryActivity.this.clearSelection();
                adapter.setSelectedItem(item);
                LibraryActivity.this.updateItem(item);
            }
        }

        @Override
        public void onDeleteRequested(LibraryItem item) {
            // Final because the confirm button's listener reads it after the dialog is shown.
            final List<Version> versions = App.getLibrary().getVersions(item);
            boolean isDownloading = false;
            for (Version version : versions) {
                if (version.isDownloading()) {
                    isDownloading = true;
                    break;
                }
            }

            // While any version is downloading, delete does nothing and the selection stays.
            if (! isDownloading) {
                AlertDialogBuilder builder = new AlertDialogBuilder(LibraryActivity.this);
                builder.setTitle(R.string.dialog_title_delete);
                builder.setMessage(R.string.warning_delete_all_editions);

                builder.setPositiveButton(R.string.yes, R.drawable.ic_done_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only downloaded versions are touched: each is unmarked, deleted through
                        // the sync manager and then refreshed in the library so the item shows its
                        // new state.
                        for (Version version : versions) {
                            if (version.isDownloaded()) {
                                App.getSyncManager().unmarkVersion(version.getVersionId());
                                App.getSyncManager().deleteVersion(version.getVersionId());
                                App.getLibrary().updateVersion(version.getVersionId());
                            }
                        }
                    }
                });

                builder.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
                builder.build().show();

                // Runs right after the dialog is shown, not on an answer, so the item is
                // deselected whichever button is pressed.
                LibraryActivity.this.clearSelection();
            }
        }

        // The purchase dialog is opened here with the item id; the activity-level
        // onPurchaseRequested passes a version id instead.
        @Override
        public void onPurchaseRequested(LibraryItem item) {
            long itemId = item.getItemId();

            LibraryActivity.this.clearSelection();
            PurchaseVersionFragment purchaseDialogFragment = PurchaseVersionFragment.newInstance(itemId);
            LibraryActivity.this.showDialogFragment(purchaseDialogFragment);
        }

        @Override
        public void onVersionsRequested(LibraryItem item) {
            LibraryActivity.this.clearSelection();
            LibraryVersionsFragment fragment = LibraryVersionsFragment.newInstance(item);
            LibraryActivity.this.showDialogFragment(fragment);
        }

        // Leaves the selection unchanged, unlike most other actions.
        @Override
        public void onInfoRequested(LibraryItem item) {
            DocumentInfoActivity.start(item, LibraryActivity.this);
        }

        // Scans the versions in order. A downloading version whose task is IN_PROGRESS wins and
        // ends the scan; one in any other non-NOT_RUNNING state is remembered while scanning
        // continues; NOT_RUNNING ones are collected. Example: [A NOT_RUNNING, B other, C
        // IN_PROGRESS] cancels C and leaves A alone.
        @Override
        public void onCancelDownloadRequested(LibraryItem item) {
            List<Version> versions = App.getLibrary().getVersions(item);
            List<Version> notRunning = new ArrayList<Version>();

            // -1 marks that no cancellable download was found.
            long cancellableVersionId = -1;
            for (Version version : versions) {
                if (version.isDownloading() && App.getTasks().getDownloadTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING) {
                    notRunning.add(version);
                }
                else if (version.isDownloading()
                         && App.getTasks().getDownloadTask(version.getVersionId()).getState() == DownloadTask.DownloadState.IN_PROGRESS) {
                    cancellableVersionId = version.getVersionId();
                    break;
                }
                else if (version.isDownloading()) {
                    cancellableVersionId = version.getVersionId();
                }
            }

            // A cancellable download takes precedence; the stalled NOT_RUNNING versions are
            // deleted only when no such download exists.
            if (cancellableVersionId != -1) {
                LibraryActivity.this.cancelDownloadAsync(cancellableVersionId);
                LibraryActivity.this.clearSelection();
            }
            else if (notRunning.size() > 0) {
                for (Version version : notRunning) {
                    App.getSyncManager().deleteVersion(version.getVersionId());
                }
            }
        }

        // Picks the highest version id that the user owns and has not downloaded. Example: owned,
        // undownloaded ids 3 and 7 give 7; with none found the id stays -1 and nothing starts.
        @Override
        public void onLoadRequested(LibraryItem item) {
            List<Version> versions = App.getLibrary().getVersions(item);
            long versionIdToDownload = -1;

            for (Version version : versions) {
                if (version.isOwner() && ! version.isDownloaded()) {
                    versionIdToDownload = version.getVersionId() > versionIdToDownload
                                          ? version.getVersionId()
                                          : versionIdToDownload;
                }
            }

            if (versionIdToDownload >= 0) {
                App.getSyncManager().startDownload(versionIdToDownload);
                // Refreshing the library entry right after starting makes the item show its
                // download state.
                App.getLibrary().updateVersion(versionIdToDownload);
                LibraryActivity.this.clearSelection();
            }
        }

        // With an openable version, it is marked in the sync manager, item state is updated and
        // the reader opens; without one, the document's info screen is shown instead.
        @Override
        public void onOpenRequested(LibraryItem item) {
            Version version = App.getLibrary().findOpenableVersion(item,
                                                                   true);
            if (version != null) {
                App.getSyncManager().markVersion(version.getVersionId());
                libraryItemState.update();
                ReaderActivity.startReader(version.getVersionId(),
                                           LibraryActivity.this);
            }
            else {
                DocumentInfoActivity.start(item,
                                                   LibraryActivity.this);
            }
        }

        // Uses the highest downloaded version id and flips its mark in the sync manager, reading
        // the current mark from libraryItemState.
        @Override
        public void onToggleDownload(LibraryItem item) {
            long effectiveVersionId = -1;

            List<Version> versions = App.getLibrary().getVersions(item);
            for (Version version : versions) {
                if (version.isDownloaded()) {
                    effectiveVersionId = version.getVersionId() > effectiveVersionId
                                         ? version.getVersionId()
                                         : effectiveVersionId;
                }
            }

            if (libraryItemState.isMarked(effectiveVersionId)) {
                App.getSyncManager().unmarkVersion(effectiveVersionId);
            }
            else {
                App.getSyncManager().markVersion(effectiveVersionId);
            }

            LibraryActivity.this.clearSelection();
        }

        // The selection is cleared first, so it is gone even when no version can be ordered. More
        // than one print-shop version opens a chooser, exactly one opens the print-shop dialog at
        // once, and zero does nothing.
        @Override
        public void onPrintShopRequested(LibraryItem item) {
            LibraryActivity.this.clearSelection();

            List<Version> versions = App.getLibrary().getVersions(item);
            List<Version> orderable = new ArrayList<>();
            for (Version version : versions) {
                if (version.isPrintShop()) {
                    orderable.add(version);
                }
            }

            if (orderable.size() > 1) {
                LibraryVersionsFragment fragment = LibraryVersionsFragment.newPrintShopInstance(item);
                LibraryActivity.this.showDialogFragment(fragment);
            }
            else if (orderable.size() == 1) {
                PrintShopDialog.show(orderable.get(0).getVersionId(), LibraryActivity.this.getSupportFragmentManager());
            }
        }

        @Override
        public void onResumeDownloadsRequested(LibraryItem item) {
            List<Version> versions = App.getLibrary().getVersions(item);
            List<Version> notRunning = new ArrayList<Version>();

            // Stalled downloads are inserted at the front, so they resume in reverse of the
            // library's order. Example: [A, B] resumes B, then A.
            for (Version version : versions) {
                if (version.isDownloading() && App.getTasks().getDownloadTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING) {
                    notRunning.add(0,
                                   version);
                }
            }

            if (notRunning.size() > 0) {
                for (Version version : notRunning) {
                    // Each version is refreshed in the library right after resuming so its item
                    // reflects the restarted download.
                    App.getSyncManager().resumeDownload(version.getVersionId());
                    App.getLibrary().updateVersion(version.getVersionId());
                }

                LibraryActivity.this.clearSelection();
            }
        }

        // Same choice as onLoadRequested but for trial reading: the highest id among versions that
        // are not owned, allow trial reading and are not downloaded.
        @Override
        public void onTrialLoadRequested(LibraryItem item) {
            List<Version> versions = App.getLibrary().getVersions(item);
            long versionIdToDownload = -1;

            for (Version version : versions) {
                if (!version.isOwner() && version.isTrialReading() && !version.isDownloaded()) {
                    versionIdToDownload = version.getVersionId() > versionIdToDownload
                            ? version.getVersionId()
                            : versionIdToDownload;
                }
            }

            Log.d(logTag, "mLoadTrialClickListener; versionIdToDownload == " + versionIdToDownload);

            if (versionIdToDownload >= 0) {
                App.getSyncManager().startDownload(versionIdToDownload);
                App.getLibrary().updateVersion(versionIdToDownload);
                LibraryActivity.this.clearSelection();
            }
        }
    };

    /**
     * Any drag or fling clears the selection so no action row stays open on an item that scrolls
     * away; it runs as the delegate of the preload listener set in setupLibraryView.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView,
                                         int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                LibraryActivity.this.clearSelection();
            }
        }
    };

    private final View.OnClickListener developerSettingsClickListener = view -> openDeveloperSettings(view);
    private final View.OnClickListener userSettingsClickListener = view -> openUserSettings(view);
    private final View.OnClickListener accountsClickListener = view -> openAccounts(view);

    /**
     * Success and failure both lead to checkAccountState, so the library load goes on whatever the
     * read-rights result is. Registered in onResume and removed in onPause.
     */
    private final ReadRightsListener readRightsListener = new ReadRightsListener() {
        @Override
        public void onReadRightsChecked(boolean hasReadRights) {
            Log.d(logTag, "rabrs has read rights: " +hasReadRights);
            LibraryActivity.this.checkAccountState();
        }

        @Override
        public void onRequestFailed(ErrorInfo errorInfo) {
            Log.e(logTag, "rabrs read rights request failed", errorInfo);
            LibraryActivity.this.checkAccountState();
        }

        @Override
        public void onSyncStateChanged(boolean isSyncingAnnotations) {
            // Annotation sync starts only when the reported sync has stopped and the annotation
            // task is not already syncing, so two syncs are not started together.
            if (!isSyncingAnnotations && App.getTasks().getAnnotationSyncTask().getState() != AnnotationSyncTask.State.ANNOTATIONS_SYNCING) {
                App.getAccountService().syncAnnotations();
            }
        }
    };

    /**
     * The first three callbacks move to the UI thread with runOnUiThread before they touch dialogs
     * or fragments. Added in onResume and removed in onPause.
     */
    private final AnnotationGroupListener annotationGroupListener = new AnnotationGroupListener() {
        @Override
        public void onPrompt(String groupUuid, String groupName, String ownerName) {
            runOnUiThread(() -> showPrompt(groupUuid, groupName, ownerName));
        }

        @Override
        public void onError(String message) {
            runOnUiThread(() -> showErrorDialog(message));
        }

        @Override
        public void onSuccess(String groupName) {
            runOnUiThread(() -> showSuccess(groupName));
        }

        @Override
        public boolean isPromptShown() {
            // Checked against the fragment manager so a caller can learn whether the subscribe
            // dialog is already up.
            return SubscribeToAnnotationGroupDialog.isShown(getSupportFragmentManager());
        }

        private void showPrompt(String groupUuid, String groupName, String ownerName) {
            SubscribeToAnnotationGroupDialog.show(
                    groupUuid,
                    groupName,
                    ownerName,
                    getSupportFragmentManager());
        }

        private void showErrorDialog(String message) {
            AlertDialogBuilder builder = ErrorMessages.showErrorMessage(LibraryActivity.this, message, -1);
            builder.setNeutralButton(R.string.ok, R.drawable.ic_done_white, null);
            builder.build().show();
            // After the error dialog is shown, the sync state is checked again so a full sync or
            // annotation sync can start.
            updateSyncState();
        }

        private void showSuccess(String annotationGroupName) {
            String summaryMessage = getString(R.string.annotation_group_subscribe_success_message, annotationGroupName);
            ToastUtils.show(LibraryActivity.this, summaryMessage);
        }
    };

    /**
     * Pull-to-refresh forces the update manager, hides the spinner at once, reloads the library,
     * checks sync state and asks the sync manager for versions; onLibraryUpdated also stops the
     * spinner.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            App.getUpdateManager().setForced(true);
            refreshLayout.setRefreshing(false);
            App.getLibrary().reload(true, null);
            updateSyncState();
            LibraryActivity.this.refreshVersions();
        }
    };

    /**
     * A needed full sync takes precedence; otherwise annotations are synced unless their task is
     * already syncing.
     */
    private void updateSyncState() {
        if (App.getAccountService().needsFullSync()) {
            App.getAccountService().startFullSync();
        } else if (App.getTasks().getAnnotationSyncTask().getState() != AnnotationSyncTask.State.ANNOTATIONS_SYNCING) {
            App.getAccountService().syncAnnotations();
        }
    }

    /**
     * Every dialog shown here uses the same tag, so any earlier one is removed in the same
     * transaction and at most one stays open; adding to the back stack lets Back pop it, and show
     * commits the transaction.
     */
    private void showDialogFragment(DialogFragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("DIALOG_FRAGMENT_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        fragment.show(ft,
                      "DIALOG_FRAGMENT_TAG");
    }

    /**
     * Gates the library load. With no account prompt pending, the library loads at once.
     * Otherwise, if not yet accepted: an account with no pending logout shows the consent dialog
     * and returns; no account sets acceptance and loads; a pending logout returns without loading.
     * Once accepted, it loads.
     */
    private void checkAccountState() {
        if (DeviceUtils.isAccountPromptPending()) {
            String activeAccount = App.getAccountService().getAccountName();
            // A logout is pending when the accounts store holds LOGOUT credentials for the reader
            // target and this account.
            boolean isPendingLogout =
                    App.getAccounts().findCredentials(Accounts.Credentials.Action.LOGOUT,
                                                      Accounts.Credentials.Target.READER,
                                                      activeAccount) != null;

            // Logged-in user who has not yet accepted the account connection
            if (! DeviceUtils.isAccountConnectionAccepted() && ! TextUtils.isEmpty(activeAccount) && !isPendingLogout) {
                // Asked once: the account sync and the version sync each check while it is up.
                if (accountConnectionDialog == null || !accountConnectionDialog.isShowing()) {
                    // Proceed records acceptance and loads the library; Cancel only declines the
                    // connection, so nothing loads from that button.
                    accountConnectionDialog = new AlertDialogBuilder(this).setTitle(R.string.dialog_title_warning)
                                            .setMessageText(getString(R.string.library_dialog_message_confirm_pak_account_connection, activeAccount))
                                            .setPositiveButton(R.string.proceed, R.drawable.ic_done_white, view -> acceptAccountConnection(view))
                                            .setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, LibraryActivity::declineAccountConnection)
                                            .show();
                }
                return;
            }
            // No logged-in user: nothing to confirm
            else if (! DeviceUtils.isAccountConnectionAccepted() && TextUtils.isEmpty(activeAccount)) {
                DeviceUtils.setAccountConnectionAccepted(true);
            }
            else if (! DeviceUtils.isAccountConnectionAccepted()) {
                return;
            }
        }

        LibraryActivity.this.syncLibraryData();
    }

    /**
     * Static so the worker thread started by cancelDownloadAsync holds no reference to the
     * activity.
     */
    private static void cancelDownload(long versionId) {
        App.getSyncManager().cancelDownload(versionId);
    }

    /**
     * Acceptance is stored before loading, so later checkAccountState calls skip the dialog.
     */
    private void acceptAccountConnection(View v) {
        DeviceUtils.setAccountConnectionAccepted(true);
        syncLibraryData();
    }

    private static void declineAccountConnection(View v) {
        App.getAccounts().declineConnection();
    }

    private void showStoreDialog(View v) {
        storeHelper.show(getSupportFragmentManager(), false, null);
    }

    /**
     * News store callbacks are moved to the UI thread before the news badge is updated.
     */
    private boolean onNewsStoreChanged(
                                  List<?> news,
                                  boolean error) {
        runOnUiThread(this::updateNewsButton);

        return false;
    }

    private void openDeveloperSettings(View view) {
        Intent settingsIntent = new Intent(this, DeveloperSettingsActivity.class);
        startActivity(settingsIntent);
    }

    private void openUserSettings(View view) {
        showDialogFragment(new UserSettingsFragment());
    }

    private void openAccounts(View view) {
        Intent accountsIntent = new Intent(this, AccountsActivity.class);
        startActivity(accountsIntent);
    }

    private static void refreshLibrary() {
        App.getLibrary().refresh();
    }

    private void openVersion(Version version) {
        ReaderActivity.startReader(version.getVersionId(), this);
    }

    /**
     * Maps the checked radio button to the adapter's view mode; any other view id changes nothing.
     */
    private void onViewModeClicked(View view) {
        switch (view.getId()) {
            case R.id.activity_library_mode_grid:
                adapter.setViewMode(LibraryAdapter.ViewMode.GRID);
                break;
            case R.id.activity_library_mode_list:
                adapter.setViewMode(LibraryAdapter.ViewMode.LIST);
                break;
            default: {
                break;
            }
        }
    }

    /**
     * Does nothing when no item is selected; otherwise it clears the selection before redrawing
     * the old item so the row loses its highlight.
     */
    private void clearSelection() {
        LibraryItem selectedItem = adapter.getSelectedItem();

        if (selectedItem != null) {
            adapter.setSelectedItem(null);
            updateItem(selectedItem);
        }
    }

    private void refreshVersions() {
        App.getSyncManager().syncVersions();
    }

    /**
     * With no connection or no account name, the account sync is skipped and the load gate runs at
     * once; otherwise only the accounts sync starts here and checkAccountState is not called.
     */
    private void handleAccountSync() {
        if (Settings.connectionType == ConnectionType.NONE || TextUtils.isEmpty(App.getAccountService().getAccountName())) {
            checkAccountState();
        }
        else {
            App.getAccounts().sync();
        }
    }

    private void showDocumentVersion(Document document, Version version) {
        adapter.showVersion(document, version);
    }

    @Override
    public StoreProvider getStoreProvider() {
        return storeHelper;
    }

    private void updateItem(LibraryItem item) {
        adapter.updateItem(item);
    }

    /**
     * The pending-intent task goes along with the load so intent handling is tied to it; sync
     * state is then checked.
     */
    private void syncLibraryData() {
        App.getLibrary().load(pendingIntentTask);
        updateSyncState();
    }

    /**
     * Item state and filters are refreshed before the adapter, so the redraw uses the current
     * marks and filters.
     */
    private void refreshLibraryViews() {
        libraryItemState.reload();
        filterHelper.applyFilters();
        adapter.refresh();
    }

    /**
     * Runs on a plain new thread, off the UI thread and not tied to the activity lifecycle.
     */
    private void cancelDownloadAsync(long versionId) {
        new Thread(() -> cancelDownload(versionId)).start();
    }

    /**
     * A non-empty account name shows the account label and the indicator; an empty one shows the
     * login label and hides the indicator. The text is set only if the bound view is a TextView.
     */
    private void updateLoginButton() {
        if (! TextUtils.isEmpty(App.getAccountService().getAccountName())) {
            if (actionBarLoginView instanceof TextView) {
                ((TextView) actionBarLoginView).setText(R.string.library_account);
            }

            actionBarLoginIndicator.setVisibility(View.VISIBLE);
        }
        else {
            if (actionBarLoginView instanceof TextView) {
                ((TextView) actionBarLoginView).setText(R.string.library_login);
            }

            actionBarLoginIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * For OPEN and PAK_REQUIRED_FOR_READ the button is shown with a badge when unread > 0. For
     * PAK_REQUIRED_FOR_ACCESS the badge shows only if the store grants access and unread > 0;
     * example: no access with 5 unread hides it. RESTRICTED hides and disables the button. Any
     * other mode leaves the views unchanged.
     */
    private void updateNewsButton() {
        switch (Settings.accessMode) {
            case OPEN:
            case PAK_REQUIRED_FOR_READ: {
                int unreadCount = App.getNewsStore().getStatus().getUnreadCount();

                newsButtonContainer.setVisibility(View.VISIBLE);
                newsButton.setEnabled(true);
                newsUnreadCountView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                newsUnreadCountView.setText(String.valueOf(unreadCount));
                break;
            }
            case PAK_REQUIRED_FOR_ACCESS: {
                boolean hasNewsAccess = App.getNewsStore().hasAccess();
                int unreadCount = 0;
                boolean showUnreadCount = unreadCount > 0;
                newsButtonContainer.setVisibility(View.VISIBLE);
                newsButton.setEnabled(true);

                if (hasNewsAccess) {
                    unreadCount = App.getNewsStore().getStatus().getUnreadCount();
                    showUnreadCount = unreadCount > 0;
                    newsUnreadCountView.setText(String.valueOf(unreadCount));
                }

                newsUnreadCountView.setText(showUnreadCount ? String.valueOf(unreadCount) : null);
                newsUnreadCountView.setVisibility(showUnreadCount ? View.VISIBLE : View.GONE);

                break;
            }
            case RESTRICTED: {
                newsButtonContainer.setVisibility(View.GONE);
                newsButton.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Pak changes can alter news access, so the news button is recalculated; onPaksLoaded and
     * onPakSynced do the same.
     */
    @Override
    public void onPakStateChanged(Pak pak,
                                  boolean isOffline) {
        super.onPakStateChanged(pak,
                                isOffline);

        updateNewsButton();
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        requireActionBar().setCustomView(R.layout.view_actionbar_library);
    }

    @Override
    protected boolean isSyncingAnnotations() {
        return true;
    }

    @Override
    protected boolean isLibraryUpdateInProgress() {
        return true;
    }

    @Override
    public void onPaksLoaded(List<Pak> paks) {
        super.onPaksLoaded(paks);
        updateNewsButton();
    }

    /**
     * A finished library update stops the spinner, refreshes the views and starts push
     * registration if the device is not registered yet.
     */
    @Override
    public void onLibraryUpdated() {
        super.onLibraryUpdated();
        refreshLayout.setRefreshing(false);

        refreshLibraryViews();

        if (! DeviceUtils.isPushRegistered()) {
            FcmRegistrationService.start(this);
        }
    }

    @Override
    public void onPakSynced(Pak pak,
                            boolean isOffline) {
        super.onPakSynced(pak,
                          isOffline);
        updateNewsButton();
    }

    @Override
    public void onMessage(String appMessage, String pakMessage) {
        super.onMessage(appMessage, pakMessage);
    }

    /**
     * Offline, any error is shown with the offline message; online, reader-blocked errors are
     * skipped and the rest get the document-loading message. Each dialog has only an OK button.
     */
    @Override
    public void onDocumentError(Document document,
                                Version version,
                                ErrorInfo errorInfo) {
        super.onDocumentError(document, version, errorInfo);

        AlertDialogBuilder builder;

        if (! App.isOnline()) {
            builder = ErrorMessages.showErrorFromException(this, errorInfo, R.string.offline);
        }
        else {
            // Reader-blocked errors get no dialog here
            if (ErrorMessages.isReaderBlockedException(errorInfo)) return;

            builder = ErrorMessages.showErrorFromException(this,
                                                                errorInfo,
                                                                R.string.document_loading_error);
        }

        builder.setNeutralButton(R.string.ok, R.drawable.ic_done_white, null)
               .build()
               .show();
    }

    @Override
    public void onVersionLoaded(Document document,
                                Version version) {
        super.onVersionLoaded(document, version);

        // Passes the loaded version to the adapter so its item can show it.
        showDocumentVersion(document, version);
    }

    @Override
    public void onPakError(Pak pak, String error) {
        super.onPakError(pak, error);
    }

    /**
     * This and the following account callbacks redraw the login button after calling the base
     * class.
     */
    @Override
    public void onAccountChanged() {
        super.onAccountChanged();
        updateLoginButton();
    }

    @Override
    public void onLoginChanged(boolean isLoggedIn) {
        super.onLoginChanged(isLoggedIn);
        updateLoginButton();
    }

    @Override
    public void onLogout() {
        super.onLogout();
        updateLoginButton();
        // A logout that declined the account connection lets the library load.
        handleAccountSync();
    }

    @Override
    public void onAccountError(ErrorInfo errorInfo) {
        super.onAccountError(errorInfo);
        updateLoginButton();
    }

    @Override
    public void onLoginResult(ErrorInfo errorInfo, ReaderLoginDTO result) {
        super.onLoginResult(errorInfo, result);
        updateLoginButton();
    }

    /**
     * Reached from the listener interfaces with a version id; unlike the item listener, it leaves
     * the selection unchanged.
     */
    @Override
    public void onPurchaseRequested(long versionId) {
        PurchaseVersionFragment purchaseDialogFragment = PurchaseVersionFragment.newInstance(versionId);
        LibraryActivity.this.showDialogFragment(purchaseDialogFragment);
    }

    @Override
    public void onPrintShopRequested(long versionId) {
        PrintShopDialog.show(versionId, getSupportFragmentManager());
    }

    /**
     * The action-bar ids exist only after setupActionBar has installed view_actionbar_library as
     * the custom view. The grid and list buttons may be absent, so setupLibraryView null-checks
     * them.
     */
    @SuppressLint("InflateParams")
    protected void bindViews() {
        View actionBarView = requireActionBar().getCustomView();

        actionBarSettingsView = actionBarView.findViewById(R.id.actionbar_library_settings);

        gridModeButton = actionBarView.findViewById(R.id.activity_library_mode_grid);
        listModeButton = actionBarView.findViewById(R.id.activity_library_mode_list);

        actionBarUserSettingsView = actionBarView.findViewById(R.id.actionbar_library_user_settings);
        actionBarLoginView = actionBarView.findViewById(R.id.actionbar_library_login);
        actionBarLoginIndicator = actionBarView.findViewById(R.id.actionbar_library_login_indicator);
        newsButtonContainer = actionBarView.findViewById(R.id.actionbar_library_news_btn_container);
        newsButton =  actionBarView.findViewById(R.id.actionbar_library_news_btn);
        newsUnreadCountView = actionBarView.findViewById(R.id.actionbar_library_news_unread_count);

        refreshLayout = findViewById(R.id.library_refresh);
        libraryGrid = findViewById(R.id.activity_library_grid);
        searchInput = findViewById(R.id.activity_library_search_input);

        sortButton = findViewById(R.id.library_sort);
        searchButton = findViewById(R.id.library_search);
    }

    /**
     * Phones, identified by a device family of "Android Phone", start in list mode, others in grid
     * mode; the adapter also gets the saved bundle. The column count uses integer division: a 1080
     * px screen with 300 px items gives 3 columns, and header rows span all of them.
     */
    protected void setupLibraryView(Bundle savedInstanceState) {
        LibraryAdapter.ViewMode displayMode =
                App.getDeviceFamily().equals("Android Phone")
                ? LibraryAdapter.ViewMode.LIST
                : LibraryAdapter.ViewMode.GRID;

        adapter = new LibraryAdapter(this,
                                     libraryItemListener,
                                     App.getLibrary(),
                                     new SimpleDateFormat("dd.MM.yy", Locale.US),
                                     filterHelper,
                                     savedInstanceState,
                                     displayMode,
                                     false);
        int columnCount = KeyboardUtils.getScreenWidth(this) /
                                           getResources().getDimensionPixelSize(R.dimen.library_item_width);

        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.isHeader(position)) ? columnCount : 1;
            }
        });

        libraryGrid.addItemDecoration(new LibraryItemDecoration(libraryGrid, adapter));
        // Turning off change animations stops each updateItem rebind from cross-fading the row.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) libraryGrid.getItemAnimator();
        if (itemAnimator != null) itemAnimator.setSupportsChangeAnimations(false);
        libraryGrid.setLayoutManager(layoutManager);
        libraryGrid.setAdapter(adapter);

        // Both flags are true on devices with fewer than four processors; scrollListener gets the
        // scroll events passed on to it.
        libraryGrid.addOnScrollListener(new PreloadScrollListener(ImageLoader.getInstance(),
                                                                  Runtime.getRuntime().availableProcessors() < 4,
                                                                  Runtime.getRuntime().availableProcessors() < 4,
                                                                  scrollListener));

        refreshLayout.setOnRefreshListener(refreshListener);

        searchInput.setOnEditorActionListener(searchEditorActionListener);
        searchInput.addTextChangedListener(searchTextWatcher);

        actionBarSettingsView.setOnClickListener(developerSettingsClickListener);
        actionBarUserSettingsView.setOnClickListener(userSettingsClickListener);

        actionBarLoginView.setOnClickListener(accountsClickListener);

        if (gridModeButton != null) gridModeButton.setOnClickListener(viewModeClickListener);
        if (listModeButton != null) listModeButton.setOnClickListener(viewModeClickListener);
        if (gridModeButton != null) gridModeButton.setChecked(adapter.getViewMode() == LibraryAdapter.ViewMode.GRID);
        if (listModeButton != null) listModeButton.setChecked(adapter.getViewMode() == LibraryAdapter.ViewMode.LIST);

        // The developer settings view is hidden even though its click listener is set above.
        actionBarSettingsView.setVisibility(View.GONE);

        sortButton.setOnClickListener(sortClickListener);
        newsButton.setOnClickListener(newsClickListener);
        searchButton.setOnClickListener(view -> showStoreDialog(view));
    }

    /**
     * The IME search action applies the trimmed text and hides the keyboard; returning false
     * leaves the event to the default handling.
     */
    private final TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v,
                                      int actionId,
                                      KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchText = LibraryActivity.this.searchInput.getText().toString().trim();
                adapter.setSearchText(searchText);
                KeyboardUtils.hideKeyboard(LibraryActivity.this, v);
            }

            return false;
        }
    };

    /**
     * Every edit filters live; text is trimmed, so "  abc " searches for "abc".
     */
    private final TextWatcher searchTextWatcher = new KeyboardUtils.SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String searchText = s.toString().trim();

            adapter.setSearchText(searchText);
        }
    };

    /**
     * The course ids are not read; the adapter refresh reads filters through the filterHelper it
     * was built with.
     */
    private final FilterHelper.Listener filterChangeListener = new FilterHelper.Listener() {
        @Override
        public void onFilterChanged(List<Long> coursesIds) {
            adapter.refresh();
        }
    };

    /**
     * The sort dialog gets sortListener, which refreshes the library when it closes.
     */
    private final View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LibrarySortFragment fragment = LibrarySortFragment.newInstance(sortListener);
            fragment.show(getSupportFragmentManager(), LibrarySortFragment.TAG);
        }
    };

    /**
     * Without news access an information dialog is shown; with it, the news fragment opens, and
     * closing it updates the badge through newsListener.
     */
    private final View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (! App.getNewsStore().hasAccess()) {
                new AlertDialogBuilder(LibraryActivity.this).setTitle(R.string.dialog_title_information)
                                                                    .setMessage(R.string.library_news_alert_no_access)
                                                                    .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                                                                    .build()
                                                                    .show();
            }
            else {
                NewsFragment
                        .newInstance(null, newsListener)
                        .show(getSupportFragmentManager(),
                                     NewsFragment.TAG);
            }

        }
    };

    /**
     * This listener and newsListener are attached again in onCreate after recreation, so restored
     * fragments call back into the current activity.
     */
    private final LibrarySortFragment.LibrarySortDismissListener sortListener = () -> {
        refreshLibrary();
    };

    private final NewsFragment.NewsDismissListener newsListener = LibraryActivity.this::updateNewsButton;

    private final LibraryItemState.Listener openVersionListener = version -> openVersion(version);

    private final View.OnClickListener viewModeClickListener = view -> onViewModeClicked(view);

    /**
     * When the sync manager reports a finished sync, account sync or the load gate runs again.
     */
    private final SyncManager.Listener pakSyncListener = new SyncCallback() {
        @Override
        public void onSyncCompleted() {
            handleAccountSync();
        }
    };

    private final NewsStore.NewsStoreListener newsStoreListener = (news, error) -> onNewsStoreChanged(news, error);

    /**
     * Item state and filterHelper exist before setupLibraryView builds the adapter, and their
     * saved state is restored only after the adapter is built. On a fresh start, pending
     * annotation-group subscriptions are cleared, a news intent opens the news fragment and the
     * tracker is flushed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        libraryItemState = new LibraryItemState(this);

        filterHelper = new FilterHelper(this);
        filterHelper.setListener(filterChangeListener);
        libraryItemState.setEditable(false);
        libraryItemState.setListener(openVersionListener);

        storeHelper = new StoreHelper(App.getStore(), this);

        bindViews();
        setupLibraryView(savedInstanceState);

        if (savedInstanceState != null) {
            filterHelper.restoreState(savedInstanceState);
            libraryItemState.restoreState(savedInstanceState);

            LibrarySortFragment.attachListener(sortListener,
                                                    getSupportFragmentManager());
            NewsFragment.attachDismissListener(newsListener,
                                                    getSupportFragmentManager());
        }

        intentHandler = new IntentHandler(this);
        // The first task wraps the launch intent; onNewIntent replaces it.
        pendingIntentTask = createPendingIntentTask(getIntent());

        if (savedInstanceState == null) {
            App.getAnnotationGroups().clearPending();

            if (getIntent() != null && NewsFragment.hasNewsArgument(getIntent().getExtras())) {
                Bundle intentExtras = getIntent().getExtras();

                NewsFragment
                        .newInstance(intentExtras, newsListener)
                        .show(getSupportFragmentManager(), NewsFragment.TAG);
            }

            Tracker.getInstance().flush();
        }
        else {
            // On recreation the pending task is executed right away.
            pendingIntentTask.execute();
        }

        // First-launch statistics are reported only on a fresh start, not after recreation.
        if (DeviceUtils.isFirstLaunch() && savedInstanceState == null) {
            App.getStatistics().reportFirstLaunch(App.getClientInfo());
        }

        App.getStorage().getCleaner().clean();
    }

    /**
     * A pending annotation-group subscription and its dialog are discarded, and the task is
     * replaced with one for the new intent; the old task is dropped without being executed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(logTag, "onNewIntent, data: " + intent.getData());

        boolean hasPendingSubscription = App.getAnnotationGroups().hasPending();

        if (hasPendingSubscription) {
            App.getAnnotationGroups().clearPending();
            SubscribeToAnnotationGroupDialog.dismissIfPresent(getSupportFragmentManager());
        }
        this.pendingIntentTask = createPendingIntentTask(intent);
    }

    /**
     * When the task reports ready, the intent is handled on the UI thread, then whatever task the
     * field holds at that moment is executed.
     */
    private PendingIntentTask createPendingIntentTask(final Intent intent) {
        return new PendingIntentTask(new PendingIntentCallback() {
            @Override
            public void onReady() {
                LibraryActivity.this.runOnUiThread(() -> handleIntent(intent));
            }

            private void handleIntent(Intent intent) {
                intentHandler.handle(intent);
                pendingIntentTask.execute();
            }
        });

    }

    /**
     * Removes exactly the listeners that onResume adds, after pausing item state.
     */
    @Override
    public void onPause() {
        libraryItemState.pause();
        App.getSyncManager().removeListener(pakSyncListener);
        App.getNewsStore().removeListener(newsStoreListener);
        App.getAccountService().removeReadRightsListener(readRightsListener);
        App.getAnnotationGroups().removeListener(annotationGroupListener);

        super.onPause();
    }

    /**
     * A pending purchase is processed first, then purchases are refreshed and listeners added.
     * Views and buttons are redrawn before account sync and version sync start. Read-rights and
     * annotation-group listeners are added last.
     */
    @Override
    public void onResume() {
        super.onResume();
        libraryItemState.resume();

        if (App.getStore().getPendingPurchase() != null) {
            App.getStore().getPendingPurchase().process();
        }

        App.getStore().refreshPurchases();
        App.getSyncManager().addListener(pakSyncListener);
        App.getNewsStore().addListener(newsStoreListener);

        refreshLibraryViews();
        updateLoginButton();
        updateNewsButton();
        handleAccountSync();
        refreshVersions();

        if (App.getNewsStore().hasPendingNews(this)) {
            App.getNewsStore().showPendingNews(this);
        }

        App.getAccountService().addReadRightsListener(readRightsListener);
        App.getAnnotationGroups().addListener(annotationGroupListener);
    }


    /**
     * Filter, adapter and item state go into the bundle before super; onCreate and the adapter
     * constructor read them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        filterHelper.saveState(outState);
        adapter.saveState(outState);
        libraryItemState.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Stopping executes the current pending-intent task.
     */
    @Override
    protected void onStop() {
        super.onStop();

        pendingIntentTask.execute();
    }
}
