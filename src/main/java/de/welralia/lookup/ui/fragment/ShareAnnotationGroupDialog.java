/*
 * Lets the user create, copy and send a share link for one annotation group, found by the UUID in
 * the arguments. On first display the progress overlay is shown and the repository is asked for
 * fresh data: a full refresh for a new group, whose completion starts a single-group refresh, or a
 * single-group refresh directly. Results come back through the sync callback, which switches the
 * layout between the name form with a create button and the link with copy and share buttons. UI
 * work from callbacks is posted through the activity, and changes to the group's shared flag or
 * name are reported to the ShareListener.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;

import java.util.Objects;

import unnamed.ClipboardUtils;
import unnamed.DeviceUtils;
import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.KeyboardUtils;
import unnamed.ShareUtils;
import unnamed.SyncCallback;

public class ShareAnnotationGroupDialog extends DialogFragment implements View.OnClickListener
{

    private static final String ARG_SHARE = "ARG_SHARE";

    private static final String STATE_PROGRESS = "STATE_PROGRESS";
    private static final String STATE_LINK = "STATE_LINK";

    /**
     * Not kept in the arguments, so after recreation it stays null until attachListener or
     * setListener supplies it; the callbacks that change the group call it, so it must be set
     * before their results arrive.
     */
    private ShareListener listener;
    /**
     * Looked up in onCreate; onGroupsRefreshed may replace it with the reloaded copy, and every
     * share callback compares result UUIDs against it.
     */
    private Group shareGroup;

    private View createButton;
    private View copyButton;
    private View shareButton;

    private EditText nameInput;
    private TextView linkView;

    private View nameInputContainer;
    private View linkContainer;
    private View progressOverlay;

    /**
     * Registered at the end of onViewCreated and removed in onDestroyView, so replies are handled
     * only while the views exist. Share callbacks drop results for other groups, and the refresh
     * callbacks act only while the group is still new.
     */
    private SyncCallback syncCallback = new SyncCallback()
    {
        private void applyShareInfo(String link, String shareName)
        {
            setProgressShown(false);
            // A null link means the group has no share (any more). The create layout is restored with
            // the last saved share name as the default, and a group stored as shared is told it is not.
            if (link != null)
            {
                nameInput.setText(shareName);
                linkView.setText(link);
                setSharedState(true);
                // The listener fires only when the stored state differs: a group stored as shared
                // under "A" that loads with name "B" is updated and reported once, while a
                // repeated load of "B" reports nothing.
                if (!shareGroup.isShared()
                        || !Objects.equals(shareGroup.getShareName(), shareName))
                {
                    shareGroup.setShared(true);
                    shareGroup.setShareName(shareName);
                    listener.onGroupChanged(shareGroup);
                }
            }
            else
            {
                setSharedState(false);
                String defaultName = DeviceUtils.loadShareName(App.getSettings().getPreferences());
                nameInput.setText(defaultName);
                if (shareGroup.isShared())
                {
                    shareGroup.setShared(false);
                    listener.onGroupChanged(shareGroup);
                }
            }
        }

        /** Results for another group are not this dialog's. */
        private boolean isOtherGroup(String groupUuid)
        {
            return !shareGroup.getUuid().equals(groupUuid);
        }

        // Handles a successful create; the share name stored on the group is read from the trimmed
        // input when the result arrives.
        private void applyCreatedShare(String link)
        {
            setProgressShown(false);
            linkView.setText(link);
            setSharedState(true);
            shareGroup.setShared(true);
            shareGroup.setShareName(getNameText());
            listener.onGroupChanged(shareGroup);
        }

        @Override
        public void onGroupShareCreateFailed(String groupUuid, ErrorInfo error)
        {
            if (isOtherGroup(groupUuid))
            {
                return;
            }
            reportError(error);
        }

        @Override
        public void onGroupShareCreated(String groupUuid, String link)
        {
            if (isOtherGroup(groupUuid))
            {
                return;
            }
            // Callbacks may run off the main thread, so view changes are posted through the
            // activity; if the fragment has no activity, the result is dropped.
            runOnMainThread(() -> applyCreatedShare(link));
        }

        @Override
        public void onGroupShareLoaded(String groupUuid, String link, String shareName)
        {
            if (isOtherGroup(groupUuid))
            {
                return;
            }
            runOnMainThread(() -> applyShareInfo(link, shareName));
        }

        @Override
        public void onGroupsRefreshed()
        {
            // Only a new group waits on the full refresh started in onViewCreated; for any other
            // group this reply is ignored.
            if (!shareGroup.isNew())
            {
                return;
            }
            // a new group is reloaded after the full refresh and then queried for its share
            Group refreshed = App.getGroupRepository().findGroup(shareGroup.getUuid());
            // A group missing after the refresh keeps the old copy, which later callbacks read.
            shareGroup = refreshed != null ? refreshed : shareGroup;
            // A group that is missing or still new after the refresh gets no share query, so the
            // overlay that waited for it is taken down.
            if (shareGroup != null && !shareGroup.isNew())
            {
                // The single-group refresh answers through onGroupShareLoaded or
                // onGroupShareLoadFailed, which finish the flow.
                App.getGroupRepository().refreshGroup(shareGroup);
            }
            else
            {
                runOnMainThread(() -> setProgressShown(false));
            }
        }

        @Override
        public void onGroupsRefreshFailed(ErrorInfo error)
        {
            // A refresh failure ends the dialog only while it was waiting for the full refresh,
            // that is, while the group is new.
            if (!shareGroup.isNew())
            {
                return;
            }
            reportError(error);
        }

        @Override
        public void onGroupShareLoadFailed(String groupUuid, ErrorInfo error)
        {
            if (isOtherGroup(groupUuid))
            {
                return;
            }
            reportError(error);
        }
    };

    /**
     * The UUID goes into the arguments so onCreate can reload the group after recreation; the
     * listener is set only on this instance.
     */
    private static ShareAnnotationGroupDialog newInstance(String uuid,
            ShareListener listener)
    {
        Bundle args = new Bundle();
        args.putString(ARG_SHARE, uuid);
        ShareAnnotationGroupDialog dialog = new ShareAnnotationGroupDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Finds the dialog by the class-name tag that show uses and hands it a listener, for example
     * after the host was recreated; returns false when no such dialog is attached.
     */
    public static boolean attachListener(ShareListener listener,
            FragmentManager fm)
    {
        Fragment fragment = fm
                .findFragmentByTag(ShareAnnotationGroupDialog.class
                        .getSimpleName());
        if (fragment instanceof ShareAnnotationGroupDialog)
        {
            ((ShareAnnotationGroupDialog) fragment).setListener(listener);
            return true;
        }
        return false;
    }

    private String getLinkText()
    {
        return linkView.getText().toString();
    }

    private String getNameText()
    {
        // Trimmed, so "  Team  " becomes "Team" both in the create request and in the stored share
        // name.
        return nameInput.getText().toString().trim();
    }

    /**
     * Determines if this dialog is currently running/waiting for response
     *
     * @return true if operation is running
     */
    private boolean isProgressShown()
    {
        // The overlay's visibility doubles as the in-progress flag that onSaveInstanceState
        // stores.
        return progressOverlay.getVisibility() == View.VISIBLE;
    }

    private void runOnMainThread(Runnable runnable)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // runOnUiThread runs the task at once when already on the main thread and queues it
            // otherwise.
            activity.runOnUiThread(runnable);
        }
    }

    public static void show(String groupUuid,
            ShareListener listener,
            FragmentManager fm)
    {
        ShareAnnotationGroupDialog.newInstance(groupUuid, listener).show(fm,
                ShareAnnotationGroupDialog.class.getSimpleName());
    }

    private void setProgressShown(boolean show)
    {
        progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared locks the name and shows the link with copy and share buttons, hiding create; not
     * shared does the reverse.
     */
    private void setSharedState(boolean hasAnyShare)
    {
        if (hasAnyShare)
        {
            nameInput.setEnabled(false);
            linkContainer.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.GONE);
        }
        else
        {
            nameInput.setEnabled(true);
            linkContainer.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            createButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WideDialog);
        // Both the arguments and the UUID are required, so a dialog not built by newInstance fails
        // here.
        Bundle args = Objects.requireNonNull(getArguments());
        String uuid = args.getString(ARG_SHARE);
        shareGroup = App.getGroupRepository().findGroup(Objects.requireNonNull(uuid));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(
                R.layout.fragment_annotation_groups_share_dialog,
                container,
                false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        App.getGroupRepository().removeSyncCallback(syncCallback);
    }

    protected void setListener(ShareListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the progress flag and the link text are saved; on restore the layout is derived
        // from whether the link is empty.
        outState.putBoolean(STATE_PROGRESS, isProgressShown());
        outState.putString(STATE_LINK, linkView.getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        createButton = view
                .findViewById(R.id.dialog_annotation_share_group_create);
        createButton.setOnClickListener(this);
        copyButton = view
                .findViewById(R.id.dialog_annotation_share_group_copy);
        copyButton.setOnClickListener(this);
        shareButton = view
                .findViewById(R.id.dialog_annotation_share_group_share);
        shareButton.setOnClickListener(this);
        TextView titleLabelView = view
                .findViewById(R.id.dialog_annotation_share_group_title_label);
        titleLabelView.setText(shareGroup.isMaster()
                ? R.string.annotation_group_share_dialog_name_owner_hint
                : R.string.annotation_group_share_dialog_name_sub_hint);
        nameInput = view
                .findViewById(R.id.dialog_annotation_share_group_name_input);
        linkView = view
                .findViewById(R.id.dialog_annotation_share_group_link_view);
        nameInputContainer = view.findViewById(
                R.id.dialog_annotation_share_group_name_input_container);
        linkContainer = view
                .findViewById(R.id.dialog_annotation_share_group_link_container);
        progressOverlay = view.findViewById(
                R.id.dialog_annotation_share_group_progress_overlay);

        // Fresh start: show the stored shared state at once, cover it with the overlay and request
        // current data.
        if (savedInstanceState == null)
        {
            setSharedState(shareGroup.isShared());
            setProgressShown(true);
            if (shareGroup.isNew())
            {
                App.getGroupRepository().refreshAll();
            }
            else
            {
                App.getGroupRepository().refreshGroup(shareGroup);
            }

        }
        else
        {
            // On restore no request is sent; the overlay comes back if it was up, and a reply
            // still pending reaches the callback registered below.
            if (savedInstanceState.getBoolean(STATE_PROGRESS, false))
            {
                setProgressShown(true);
            }
            String link = savedInstanceState.getString(STATE_LINK, null);
            // An empty or missing link means not shared, so a dialog recreated before any share
            // existed returns to the create form.
            setSharedState(!TextUtils.isEmpty(link));
            linkView.setText(link);
        }

        // Registered only after all views are bound, because every callback touches them.
        App.getGroupRepository().addSyncCallback(syncCallback);
    }

    private void showErrorDialog(ErrorInfo error)
    {
        ErrorMessages.showErrorFromException(requireContext(), error, -1)
                .setNeutralButton(R.string.ok,
                        R.drawable.ic_done_white,
                        null)
                .build()
                .show();
        // Any reported failure ends the share flow: the error is shown in its own dialog and this
        // one is dismissed.
        dismiss();
    }

    private void reportError(ErrorInfo error)
    {
        // The stack trace is printed on the calling thread, and only the dialog is posted to the
        // main thread.
        error.printStackTrace();
        runOnMainThread(() -> showErrorDialog(error));
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.dialog_annotation_share_group_create:
            {
                // Input is locked and the overlay shown until onGroupShareCreated or
                // onGroupShareCreateFailed arrives.
                nameInput.setEnabled(false);
                setProgressShown(true);
                String name = getNameText();
                App.getGroupRepository()
                        .createGroupShare(shareGroup, name);
                // The name is stored as the default that applyShareInfo offers the next time a
                // group loads without a share.
                DeviceUtils.saveShareName(name);
                KeyboardUtils.hideKeyboard(requireContext(), nameInput);
                break;
            }
            case R.id.dialog_annotation_share_group_copy:
            {
                String toastMessage = getString(R.string.annotation_group_share_dialog_copy_action_toast);
                // Copies the displayed link under the clip label "shared group" and shows a toast.
                String link = getLinkText();
                ClipboardUtils
                        .copyText(requireActivity(), "shared group", link, toastMessage);
                break;
            }
            case R.id.dialog_annotation_share_group_share:
            {
                // Fills the text template with the current name and link and hands it to a share
                // chooser.
                String textMessage = getString(
                        R.string.annotation_group_share_text_template,
                        getNameText(),
                        getLinkText());
                ShareUtils.shareText(requireContext(),
                        textMessage,
                        R.string.annotation_group_share_dialog_chooser_title);
                break;
            }
        }
    }

    /**
     * Receives the group whenever this dialog changed its shared flag or share name.
     */
    public interface ShareListener
    {
        void onGroupChanged(Group group);
    }
}
