/*
 * Shows one version's annotations and annotation groups in a RecyclerView driven by
 * AnnotationsAdapter, with list/tree mode buttons and a type filter whose choices are stored in
 * AnnotationPreferences. The fragment answers the adapter's item and group callbacks, the group
 * dialogs it opens in the child fragment manager, and group operation results from the annotation
 * service, which it receives only between onResume and onPause. Setup runs in order: onAttach
 * takes the host as ReaderHost and VersionProvider, onViewCreated binds views and creates the
 * adapter, and onActivityCreated builds the ReaderCallbacks helper and applies the stored mode and
 * filter. Annotation data arrives later through updateAnnotations, which also uses up any saved
 * adapter state. An optional sliding panel's title names the active filter and is highlighted
 * while the panel is dragged.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;
import com.softproduct.mylbw.model.Version;
import com.sothree.slidinguppanel.PanelSlideListener;
import com.sothree.slidinguppanel.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.annotationsexport.ExportAnnotationsDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import unnamed.AnnotationItem;
import unnamed.AnnotationColorHelper;
import unnamed.AnnotationEvents;
import unnamed.AnnotationPreferences;
import unnamed.AnnotationTracker;
import unnamed.AnnotationsAdapter;
import unnamed.AlertDialogBuilder;
import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.GroupOperationListener;
import unnamed.ReaderCallbacks;
import unnamed.ReaderHost;
import unnamed.UiMessages;
import unnamed.VersionProvider;

public class AnnotationsFragment extends Fragment implements
    AnnotationsAdapter.AnnotationItemListener,
    AnnotationsAdapter.GroupItemListener,
    AnnotationGroupPickerFragment.OnGroupsPickedListener,
    CreateEditAnnotationGroupDialog.Callback,
    ShareAnnotationGroupDialog.ShareListener {

    /**
     * Annotation type filter with a numeric code per constant; the adapter and the filter radio
     * buttons both work from these constants.
     */
    public enum AnnotationFilter {
        ALL(1), MARK(2), TEXT(3), IMAGE(4), AUDIO(5);

        public final int code;

        AnnotationFilter(int code) {
            this.code = code;
        }

        public static AnnotationFilter getDefault() {
            return ALL;
        }

        /**
         * Scans values() for a matching code and falls back to ALL, so fromCode(3) gives TEXT
         * while fromCode(0) or fromCode(9) gives ALL instead of throwing.
         */
        public static AnnotationFilter fromCode(int code) {
            for (AnnotationFilter filter : values()) {
                if (filter.code == code) {
                    return filter;
                }
            }
            return getDefault();
        }
    }

    /**
     * Bundle key for whether the panel was expanded; onActivityCreated only uses it to restore the
     * title's selected look, not the panel position.
     */
    private static final String STATE_SLIDING_UP_PANEL_IS_EXPANDED =
        "STATE_SLIDING_UP_PANEL_IS_EXPANDED";

    private RecyclerView annotationsList;
    private View newGroupButton;
    private View exportButton;
    private View listModeButton;
    private View treeModeButton;
    private RadioGroup modeGroup;
    private RadioGroup filterGroup;
    private View allButton;
    private View markButton;
    private View textButton;
    private View imageButton;
    private View audioButton;
    private View progressView;
    /**
     * Stays null when the fragment's root view is not a SlidingUpPanelLayout; setupViews and
     * onSaveInstanceState check for that.
     */
    private SlidingUpPanelLayout slidingLayout;
    private View slidingPart;
    private TextView draggableTitle;

    /**
     * Created in onActivityCreated; onActivityResult, onPause, onSaveInstanceState and
     * updateAnnotations use it without a null check, so they rely on that having run.
     */
    private ReaderCallbacks annotationHelper;
    /**
     * Set in onAttach and cleared in onDetach; onAnnotationOpen does nothing while it is null.
     */
    private ReaderHost callbacks;
    /**
     * Set in onAttach by casting the host; if an earlier cast in that try block fails, this,
     * dateFormat and colorHelper all stay null.
     */
    private VersionProvider versionProvider;

    private AnnotationsAdapter adapter;
    private DateFormat dateFormat;
    private AnnotationColorHelper colorHelper;

    /**
     * Saved instance state kept from onViewCreated until the first updateAnnotations call hands it
     * to adapter.setData and clears it, so adapter state is restored on the first data load only.
     */
    private Bundle savedState;

    private OnClickListener modeClickListener = this::onModeClick;
    private OnClickListener filterClickListener = this::onFilterClick;

    /**
     * Highlights the draggable title when a press lands on it and clears the highlight on release
     * or cancel, returning false so the panel still handles the event.
     */
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // The hit box spans the title's horizontal bounds and a band that starts at
            // slidingPart's top and is one title height tall; for example, a top of 600 and a
            // height of 48 accept y from 600 to 648.
            int left = draggableTitle.getLeft();
            int right = draggableTitle.getRight();
            int top = slidingPart.getTop();
            int bottom = top + draggableTitle.getHeight();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (x >= left && x <= right && y >= top && y <= bottom) {
                        draggableTitle.setSelected(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    draggableTitle.setSelected(false);
                    break;
            }

            return false;
        }
    };

    /**
     * lastOffset starts at 1, and each slide compares the new offset with the previous one to
     * decide whether the title is highlighted.
     */
    private PanelSlideListener panelSlideListener = new PanelSlideListener() {
        private float lastOffset = 1f;

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState,
                PanelState newState) {}

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Highlighted when the offset is 0 or rising without reaching 1, otherwise cleared;
            // for example, 0.3 then 0.5 highlights, 0.5 then 0.4 clears, and arriving at 1 clears.
            if ((slideOffset == 0)
                    || (slideOffset != 1 && slideOffset > lastOffset)) {
                draggableTitle.setSelected(true);
            }
            else {
                draggableTitle.setSelected(false);
            }
            lastOffset = slideOffset;
        }
    };

    private OnClickListener newGroupListener = this::onNewGroupClick;

    private OnClickListener exportListener = this::onExportClick;

    /**
     * Group results go through runOnUi, which posts each one to the activity's UI thread and drops
     * it once the fragment has no activity.
     */
    private GroupOperationListener groupOperationListener =
        new GroupOperationListener() {

            @Override
            public void onDeleteSuccess(String groupUuid) {
                runOnUi(() -> reload());
            }

            @Override
            public void onUnsubscribeSuccess(String groupUuid) {
                runOnUi(() -> {
                    // The message runs before reload inside the same runnable, so the adapter
                    // still holds the group whose name it shows.
                    showUnsubscribeSuccess(groupUuid);
                    reload();
                });
            }

            @Override
            public void onUnsubscribeError(String groupUuid, ErrorInfo error) {
                runOnUi(() -> showUnsubscribeError(error));
            }

            @Override
            public void onStopShareSuccess(String groupUuid) {
                runOnUi(() -> showStopShareSuccess(groupUuid));
            }

            @Override
            public void onStopShareError(String groupUuid, ErrorInfo error) {
                runOnUi(() -> showStopShareError(error));
            }

            // Shows a message only when the adapter still knows the group and the user is not its
            // master; otherwise nothing is shown.
            private void showUnsubscribeSuccess(String groupUuid) {
                Group group = adapter.findGroup(groupUuid);
                if (group != null && !group.isMaster()) {
                    String msg = getString(
                        R.string.annotation_group_unsubscribe_success,
                        group.getName());
                    UiMessages.showText(requireContext(), msg);
                }
            }

            private void showUnsubscribeError(ErrorInfo error) {
                error.printStackTrace();
                // Passes -1 to ErrorMessages as the last argument and adds a single OK button with
                // no click action.
                ErrorMessages.showErrorFromException(requireContext(), error, -1)
                    .setNeutralButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create().show();
            }

            // Marks the group unshared in the adapter directly instead of reloading, unlike the
            // delete and unsubscribe results.
            private void showStopShareSuccess(String groupUuid) {
                adapter.setGroupUnshared(groupUuid);

                UiMessages.showMessage(requireContext(),
                    R.string.annotation_group_stop_share_success);
            }

            private void showStopShareError(ErrorInfo error) {
                error.printStackTrace();
                ErrorMessages.showErrorFromException(requireContext(), error, -1)
                    .setNeutralButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create().show();
            }

            /** The screen reloads the version's annotations and groups, as on their other changes. */
            private void reload() {
                AnnotationEvents.notifyChanged(versionProvider.getVersion().getVersionId());
            }
        };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity must also implement ReaderCallbacks.ReaderListener; there is no catch here,
        // so a mismatch throws ClassCastException.
        ReaderCallbacks.ReaderListener callbacks =
            (ReaderCallbacks.ReaderListener) getActivity();
        Version version = versionProvider.getVersion();

        annotationHelper = new ReaderCallbacks(requireActivity(), callbacks,
            version.getVersionId());
        // Restores the helper's own state, such as a pending annotation, before any data arrives
        // through updateAnnotations.
        annotationHelper.restoreState(savedInstanceState);

        // 101 is the value onModeClick assigns for the list button; the adapter exists at this
        // point because onViewCreated has already run setupViews.
        int mode = AnnotationPreferences.getMode(101);
        adapter.setMode(mode);
        updateModeSelection(mode);

        AnnotationFilter filter = AnnotationPreferences.getFilter();
        adapter.setFilter(filter);
        updateFilterSelection(filter);

        if (savedInstanceState != null) {
            boolean isSlidingUpPanelExpanded = savedInstanceState
                .getBoolean(STATE_SLIDING_UP_PANEL_IS_EXPANDED);
            if (draggableTitle != null) {
                draggableTitle.setSelected(isSlidingUpPanelExpanded);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper handle results of activities it started on this fragment's behalf.
        annotationHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGroupSelected(Group group) {
        // Only updates the service's selected group; the list changes when the service's data
        // comes back through updateAnnotations.
        App.getAnnotationService().selectGroup(group.getUuid());
    }

    public void refresh() {
        adapter.refresh();
    }

    @Override
    public CharSequence getAttachmentsText(AnnotationItem item) {
        // Returns null when there are no attachments; otherwise the count picks the plural form
        // and fills the pattern, so 3 attachments format with quantity 3 and argument 3.
        return item.getAttachments().isEmpty()
            ? null : requireContext().getResources()
            .getQuantityString(
                R.plurals.annotations_attachments_count_pattern,
                item.getAttachments().size(), item.getAttachments().size());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (ReaderHost) context;
            versionProvider = (VersionProvider) context;
            // The date pattern comes from resources but is formatted with Locale.US, so month and
            // day names do not follow the device language.
            dateFormat = new SimpleDateFormat(
                context.getString(R.string.annotation_date_format),
                Locale.US);
            colorHelper = new AnnotationColorHelper(context.getResources());
        }
        catch (ClassCastException e) {
            // A host that lacks one of the interfaces is only logged, and the fragment carries on
            // with null fields.
            e.printStackTrace();
        }
    }

    public void updateAnnotations(List<AnnotationItem> annotations,
            List<Group> groups) {

        // If the helper is waiting for an annotation, each item whose uuid matches is handed to it
        // and shown as soon as the new data contains it.
        String currentUuid = annotationHelper.getPendingAnnotationUuid();
        if (currentUuid != null) {
            for (AnnotationItem item : annotations) {
                if (item.getAnnotation().getUuid().equals(currentUuid)) {
                    annotationHelper.setAnnotation(item);
                    annotationHelper.showAnnotation();
                }
            }
        }

        // Mode and filter are read again from preferences, which onModeClick and onFilterClick
        // keep current, rather than from the adapter.
        int mode = AnnotationPreferences.getMode(101);
        AnnotationFilter filter = AnnotationPreferences.getFilter();
        String name = getString(R.string.annotation_group_personal);
        adapter.setData(annotations, groups, name, mode, filter, savedState);

        // Cleared so that later reloads do not apply the old saved state again.
        savedState = null;
    }

    @Override
    public CharSequence getEmptyText(boolean isFilterApplied) {
        // Picks a different empty-list message depending on whether a filter hides the items.
        return getString(isFilterApplied
            ? R.string.annotation_group_empty_filtered
            : R.string.annotation_group_empty_default);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_annotations, container,
            false);
    }

    @Override
    public void onDetach() {
        // Cleared so that later calls to onAnnotationOpen do nothing instead of reaching a
        // detached host.
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onGroupChanged(Group group) {
        adapter.updateGroup(group);
    }

    @Override
    public int getItemColor(AnnotationItem item) {
        return colorHelper.getColor(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The helper and the adapter each write their own keys; onActivityCreated and the first
        // updateAnnotations read them back.
        annotationHelper.saveState(outState);
        adapter.saveState(outState);

        if (slidingLayout != null) {
            outState.putBoolean(STATE_SLIDING_UP_PANEL_IS_EXPANDED,
                slidingLayout.getPanelState() == PanelState.EXPANDED);
        }
    }

    @Override
    public CharSequence getAnnotatedText(AnnotationItem item) {
        // Returns the annotated text only when the start page is available in this version;
        // otherwise it returns a placeholder string.
        return versionProvider.isPageAvailable(item.getPlace().getStartPage())
            ? item.getPlace().getAnnotatedText()
            : requireContext().getString(
                R.string.annotation_text_page_not_available);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removal in onPause, so group results only reach the listener while the
        // fragment is resumed.
        App.getAnnotationService().addGroupListener(groupOperationListener);
    }

    @Override
    public String getSessionId() {
        return App.getAnnotationService().getSessionId();
    }

    @Override
    public void onGroupSubmitted(String uuid, String name, String description) {
        // A null uuid means the create dialog was used; a non-null one means an existing group is
        // being edited.
        if (uuid == null) {
            Group group = new Group();
            group.setName(name);
            group.setDescription(description);
            // New groups are owned by the user (master), which makes rename, delete and stop-share
            // visible in their menu.
            group.setMaster(true);
            App.getAnnotationService().createGroup(group);
            // prepareGroupInsert is called before addGroup, and the group is selected in the
            // service between the two calls using the uuid it holds after createGroup.
            adapter.prepareGroupInsert();
            App.getAnnotationService().selectGroup(group.getUuid());
            adapter.addGroup(group);
        }
        else {
            // The adapter renames its own copy and returns it, or null for an unknown uuid, in
            // which case nothing is sent to the service.
            Group group = adapter.renameGroup(uuid, name);
            if (group != null) {
                group.setDescription(description);
                App.getAnnotationService().updateGroup(group);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters before pausing the helper so that no group results arrive after this point.
        App.getAnnotationService().removeGroupListener(groupOperationListener);
        annotationHelper.onPause();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must run first because setupViews attaches listeners and the adapter to the
        // bound views.
        bindViews(view);
        setupViews(view);

        savedState = savedInstanceState;

        // After recreation, dialogs that survived in the child fragment manager get this fragment
        // attached to them again as their listener.
        if (savedInstanceState != null) {
            AnnotationGroupPickerFragment.attachListener(this, getChildFragmentManager());
            CreateEditAnnotationGroupDialog.attachCallback(this,
                getChildFragmentManager());
            ShareAnnotationGroupDialog.attachListener(this, getChildFragmentManager());
        }
    }

    @Override
    public void onAnnotationClick(AnnotationItem item) {
        // Opening goes through the helper, which may call back into onAnnotationOpen.
        annotationHelper.openAnnotation(item);
    }

    @Override
    public void onPickGroup(List<String> selectedGroups,
            String forAnnotationUuid) {
        // The picker reports back through onGroupsPicked with the same annotation uuid.
        AnnotationGroupPickerFragment.show(selectedGroups, forAnnotationUuid,
            this, getChildFragmentManager());
    }

    @Override
    public void onAnnotationOpen(AnnotationItem item) {
        // Opens the annotation's start page if it is available; otherwise a shop version shows a
        // purchase prompt and any other version shows a page-not-available message.
        if (callbacks != null) {
            int pageIndex = item.getPlace().getStartPage();
            Version version = versionProvider.getVersion();
            if (versionProvider.isPageAvailable(pageIndex)) {
                callbacks.onOpenPage(pageIndex);
            }
            else {
                if (version.isShop()) {
                    UiMessages.showBuyVersion(requireActivity(), version.getVersionId());
                }
                else {
                    UiMessages.showPageNotAvailable(requireActivity());
                }
            }
        }
    }

    @Override
    public CharSequence getPageText(AnnotationItem item) {
        // Place pages are zero-based and shown one-based: start 4, end 4 shows page 5 with the
        // single-page pattern, while start 4, end 6 shows 5 to 7 with the range pattern.
        int startPage = item.getPlace().getStartPage() + 1;
        int endPage = item.getPlace().getEndPage() + 1;
        return startPage == endPage
            ? requireContext().getString(R.string.annotations_page_pattern,
                startPage)
            : requireContext().getString(
                R.string.annotations_page_range_pattern, startPage, endPage);
    }

    @Override
    public int getIconRes(AnnotationItem item) {
        return colorHelper.getIconRes(item);
    }

    public void removeAnnotation(AnnotationItem item) {
        // Removes the item from the list only; it does not call the service or the tracker.
        adapter.removeAnnotation(item.getAnnotation().getUuid());
    }

    @Override
    public void onGroupsPicked(List<String> uuids, String forItem) {
        // A null forItem means the picker was not opened for a single annotation, so the choice is
        // ignored.
        if (forItem != null) {
            // The adapter updates its item and returns it, or null if the uuid is unknown; only a
            // found item is saved through the service.
            Annotation item = adapter.setAnnotationGroups(forItem, uuids);
            if (item != null) {
                App.getAnnotationService().setAnnotationGroups(item, uuids);
            }
        }
    }

    @Override
    public CharSequence getUpdateTimeText(AnnotationItem item) {
        // Uses the pattern built in onAttach, so this throws if onAttach could not set it.
        return dateFormat.format(item.getAnnotation().getUpdateTime());
    }

    @Override
    public void confirmDeleteAnnotation(String itemUuid) {
        // Only the yes button acts; it deletes through onDeleteAnnotationConfirmed with the
        // captured uuid.
        new AlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_title_warning)
            .setMessage(R.string.warning_delete_annotation)
            .setPositiveButton(R.string.yes, R.drawable.ic_done_white,
                view -> onDeleteAnnotationConfirmed(itemUuid, view))
            .setNegativeButton(R.string.no, R.drawable.ic_delete_white, null)
            .create().show();
    }

    /**
     * The list is not changed here; it reloads when the service reports success through
     * groupOperationListener.
     */
    private static void onDeleteGroupClick(Group group, View view) {
        App.getAnnotationService().deleteGroup(group.getUuid());
    }

    @Override
    public void showGroupMenu(Group group, View anchor) {
        // Entries are hidden by group role: share for any non-personal group, stop-share only for
        // a shared group the user owns, unsubscribe only for a shared group owned by someone else,
        // and rename and delete only for owned groups.
        PopupMenu popupMenu = new PopupMenu(requireActivity(), anchor);
        popupMenu.setOnMenuItemClickListener(
            item -> onGroupMenuItemClick(group, item));

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        final Menu menu = popupMenu.getMenu();

        menuInflater.inflate(R.menu.menu_annotation_groups_more, menu);

        menu.findItem(R.id.menu_annotation_groups_share)
            .setVisible(!group.isPersonal());

        menu.findItem(R.id.menu_annotation_groups_stop_share)
            .setVisible(group.isMaster() && group.isShared());

        menu.findItem(R.id.menu_annotation_groups_unsubscribe)
            .setVisible(!group.isMaster() && group.isShared());

        menu.findItem(R.id.menu_annotation_groups_rename)
            .setVisible(group.isMaster());

        menu.findItem(R.id.menu_annotation_groups_delete)
            .setVisible(group.isMaster());

        popupMenu.show();
    }

    /**
     * Rename and share open dialogs and return at once, while delete, unsubscribe and stop-share
     * set a context, message and action and fall through to one confirmation dialog; every path
     * returns true.
     */
    private boolean onGroupMenuItemClick(Group group, MenuItem item) {
        Context context;
        int stringId;
        OnClickListener listener;

        switch (item.getItemId()) {
            case R.id.menu_annotation_groups_delete:
                context = requireContext();
                stringId = R.string.annotation_group_delete_warning;
                listener = view -> onDeleteGroupClick(group, view);
                break;

            case R.id.menu_annotation_groups_rename:
                String uuid = group.getUuid();
                String name = group.getName();
                CreateEditAnnotationGroupDialog.showEditDialog(uuid, name, group.getDescription(), this,
                    getChildFragmentManager());
                return true;

            case R.id.menu_annotation_groups_share:
                // Sharing, unsubscribing and stopping a share need a logged-in user; deleting and
                // renaming do not.
                if (isLoggedIn()) {
                    String groupUuid = group.getUuid();
                    ShareAnnotationGroupDialog.show(groupUuid, this,
                        getChildFragmentManager());
                }
                return true;

            case R.id.menu_annotation_groups_unsubscribe:
                if (isLoggedIn()) {
                    context = requireContext();
                    stringId = R.string.annotation_group_unsubscribe_warning;
                    listener = view -> onUnsubscribeClick(group, view);
                }
                else {
                    return true;
                }
                break;

            case R.id.menu_annotation_groups_stop_share:
                if (isLoggedIn()) {
                    context = requireContext();
                    stringId = R.string.annotation_group_stop_share_warning;
                    listener = view -> onStopShareClick(group, view);
                }
                else {
                    return true;
                }
                break;

            // Unknown items return before the confirmation, so context, stringId and listener are
            // always set when they are used.
            default:
                return true;

        }

        UiMessages.showConfirmation(context, stringId, listener);

        return true;
    }

    private void onDeleteAnnotationConfirmed(String itemUuid, View view) {
        // Deleted through the tracker first, then removed from the list without waiting for a
        // reload.
        AnnotationTracker.delete(itemUuid);
        adapter.removeAnnotation(itemUuid);
    }

    private static void onStopShareClick(Group group, View view) {
        // The outcome comes back through onStopShareSuccess or onStopShareError.
        App.getAnnotationService().stopSharing(group);
    }

    private static void onUnsubscribeClick(Group group, View view) {
        // The outcome comes back through onUnsubscribeSuccess, which also reloads, or
        // onUnsubscribeError.
        App.getAnnotationService().unsubscribe(group.getUuid());
    }

    /**
     * Drops the action when the fragment is detached, so results that come late never touch
     * missing views.
     */
    private void runOnUi(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /** Shows a login hint and returns false when no user is logged in. */
    private boolean isLoggedIn() {
        if (!App.getSession().isLoggedIn()) {
            UiMessages.showLoginRequired(requireContext());
            return false;
        }
        return true;
    }

    private void onExportClick(View view) {
        // Export needs a logged-in user; otherwise isLoggedIn has already shown the login hint.
        if (isLoggedIn()) {
            ExportAnnotationsDialog.show(versionProvider.getVersion()
                .getVersionId(), getChildFragmentManager());
        }
    }

    private void onNewGroupClick(View view) {
        CreateEditAnnotationGroupDialog.showCreateDialog(this, getChildFragmentManager());
    }

    private void setupViews(View root) {
        newGroupButton.setOnClickListener(newGroupListener);
        exportButton.setOnClickListener(exportListener);

        listModeButton.setOnClickListener(modeClickListener);
        treeModeButton.setOnClickListener(modeClickListener);

        // The adapter is created here, before onActivityCreated sets its mode and filter, with
        // this fragment as both its item and group listener.
        LinearLayoutManager layoutManager = new LinearLayoutManager(
            getContext());
        annotationsList.setHasFixedSize(true);
        annotationsList.setLayoutManager(layoutManager);
        adapter = new AnnotationsAdapter(this, this);
        annotationsList.setAdapter(adapter);

        allButton.setOnClickListener(filterClickListener);
        markButton.setOnClickListener(filterClickListener);
        textButton.setOnClickListener(filterClickListener);
        imageButton.setOnClickListener(filterClickListener);
        audioButton.setOnClickListener(filterClickListener);

        // Panel touch and slide listeners are only attached when the root really is a sliding
        // panel.
        if (slidingLayout != null) {
            slidingLayout.setOnTouchListener(touchListener);
            slidingLayout.addPanelSlideListener(panelSlideListener);
        }

        // The title is built from whichever filter button is checked when the views are set up.
        updatePanelTitle();
    }

    private void onModeClick(View view) {
        int mode;
        // The list button maps to 101 and the tree button to 102; any other view id throws, so a
        // new mode button needs its own case.
        switch (view.getId()) {
            case R.id.ft_annotations_mode_list:
                mode = 101;
                break;

            case R.id.ft_annotations_mode_tree:
                mode = 102;
                break;

            default:
                throw new IllegalArgumentException("unsupported view id");

        }
        // Adapter, preferences and radio group are updated together so that updateAnnotations
        // later reads the same mode.
        adapter.setMode(mode);
        AnnotationPreferences.setMode(mode);
        updateModeSelection(mode);
    }

    private void updateModeSelection(int mode) {
        // Values other than 101 and 102 leave the radio group as it is.
        switch (mode) {
            case 101:
                modeGroup.check(R.id.ft_annotations_mode_list);
                break;

            case 102:
                modeGroup.check(R.id.ft_annotations_mode_tree);
                break;

        }
    }

    private void onFilterClick(View view) {
        AnnotationFilter filter;
        // Unknown ids fall through to ALL together with the all button.
        switch (view.getId()) {
            case R.id.fragment_annotations_rbutton_marked:
                filter = AnnotationFilter.MARK;
                break;

            case R.id.fragment_annotations_rbutton_text:
                filter = AnnotationFilter.TEXT;
                break;

            case R.id.fragment_annotations_rbutton_image:
                filter = AnnotationFilter.IMAGE;
                break;

            case R.id.fragment_annotations_rbutton_audio:
                filter = AnnotationFilter.AUDIO;
                break;

            case R.id.fragment_annotations_rbutton_all:
            default:
                filter = AnnotationFilter.ALL;
                break;

        }
        // The clicked radio button is already checked, so only the title is refreshed;
        // updatePanelTitle reads that button's label.
        adapter.setFilter(filter);
        AnnotationPreferences.setFilter(filter);
        updatePanelTitle();
    }

    private void updatePanelTitle() {
        if (draggableTitle != null) {
            // The filter name is the checked button's own label.
            String filterName = getSelectedFilterButton().getText().toString();
            String title = getResources().getString(
                R.string.administration_annotations_sliding_up_panel_title,
                filterName);
            draggableTitle.setText(title);
        }
    }

    /**
     * Used when the filter comes from preferences: the title text comes from string resources
     * rather than from button labels, and then the matching button is checked.
     */
    private void updateFilterSelection(AnnotationFilter filter) {

        String filterName = null;
        int checkedRadioButtonId = 0;
        Resources res = getResources();

        switch (filter) {
            case ALL:
                filterName = res
                    .getString(R.string.administration_annotations_all);
                checkedRadioButtonId = allButton.getId();
                break;

            case MARK:
                filterName = res
                    .getString(R.string.administration_annotations_mark);
                checkedRadioButtonId = markButton.getId();
                break;

            case TEXT:
                filterName = res
                    .getString(R.string.administration_annotations_text);
                checkedRadioButtonId = textButton.getId();
                break;

            case IMAGE:
                filterName = res
                    .getString(R.string.administration_annotations_image);
                checkedRadioButtonId = imageButton.getId();
                break;

            case AUDIO:
                filterName = res
                    .getString(R.string.administration_annotations_audio);
                checkedRadioButtonId = audioButton.getId();
                break;

            default:
                break;

        }

        if (draggableTitle != null) {
            String title = getResources().getString(
                R.string.administration_annotations_sliding_up_panel_title,
                filterName);
            draggableTitle.setText(title);
        }

        // Checking the button here makes getSelectedFilterButton return it for later title
        // updates.
        filterGroup.check(checkedRadioButtonId);
    }

    private RadioButton getSelectedFilterButton() {
        // Looks up the checked button by id within the filter group.
        return filterGroup
            .findViewById(filterGroup.getCheckedRadioButtonId());
    }

    private void bindViews(View root) {
        annotationsList = root.findViewById(R.id.annotations_list);
        newGroupButton = root.findViewById(R.id.ft_annotations_new_group);
        exportButton = root.findViewById(R.id.ft_annotations_export);

        modeGroup = root.findViewById(R.id.ft_annotations_raiogroup_mode);
        // The mode buttons are looked up inside the mode group rather than the whole root.
        listModeButton = modeGroup.findViewById(R.id.ft_annotations_mode_list);
        treeModeButton = modeGroup.findViewById(R.id.ft_annotations_mode_tree);

        filterGroup = root.findViewById(R.id.annotations_radiogroup);

        allButton = root.findViewById(R.id.fragment_annotations_rbutton_all);
        markButton = root.findViewById(R.id.fragment_annotations_rbutton_marked);
        textButton = root.findViewById(R.id.fragment_annotations_rbutton_text);
        imageButton = root
            .findViewById(R.id.fragment_annotations_rbutton_image);
        audioButton = root
            .findViewById(R.id.fragment_annotations_rbutton_audio);

        try {
            // getView() returns the root view here; if that root is not a SlidingUpPanelLayout,
            // the cast fails, the error is logged and slidingLayout stays null.
            slidingLayout = (SlidingUpPanelLayout) getView();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }

        slidingPart = root.findViewById(R.id.fragment_annotations_sliding_part);
        draggableTitle = root.findViewById(R.id.annotations_draggable);
        progressView = root.findViewById(R.id.annotations_progress);
    }

}
