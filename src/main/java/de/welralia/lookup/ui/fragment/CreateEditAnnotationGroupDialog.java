/*
 * Collects a name and an optional description for an annotation group, for creating a new group or
 * editing one. showEditDialog packs the id, name and description into a Parcelable GroupArgs in
 * the arguments; showCreateDialog sets no arguments. onViewCreated reads them back, and the dialog
 * is in edit mode whenever the id found there is non-null. The callback lives only in a field, not
 * in the arguments, so after the dialog is recreated the owner must call attachCallback with the
 * same FragmentManager; both lookups use one fixed tag. Apply checks the trimmed name, passes id,
 * name and description to the callback, and dismisses.
 */
package de.welralia.lookup.ui.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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

import unnamed.AlertDialogBuilder;

public class CreateEditAnnotationGroupDialog extends DialogFragment implements View.OnClickListener {

    private static final String ARG_GROUP = "ARG_GROUP";

    private String groupId;
    private EditText nameInput;
    private EditText descriptionInput;

    /**
     * Set by the factories or attachCallback; it is not saved with the instance state.
     */
    private Callback callback;

    /**
     * No arguments, so readGroupArgs gives null, groupId stays null and the dialog opens in create
     * mode.
     */
    public static void showCreateDialog(Callback callback, FragmentManager fm) {
        CreateEditAnnotationGroupDialog dialog = createInstance(callback);
        dialog.show(fm, "CreateEditAnnotationGroupDialog");
    }

    public static void showEditDialog(String groupId, String groupName, String groupDescription, Callback listener, FragmentManager fm) {
        CreateEditAnnotationGroupDialog dialog = createEditInstance(groupId, groupName, groupDescription, listener);
        dialog.show(fm, "CreateEditAnnotationGroupDialog");
    }

    private void showErrorMessage(int messageId) {
        showMessage(R.string.dialog_title_error, messageId);
    }

    /**
     * Shows a one-button alert whose button only closes it.
     */
    private void showMessage(int titleId, int messageId) {
        AlertDialogBuilder adb = new AlertDialogBuilder(requireContext());
        adb.setTitle(titleId);
        adb.setMessage(messageId);
        adb.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
        adb.create().show();
    }

    private void showInfoMessage(int messageId) {
        showMessage(R.string.dialog_title_information, messageId);
    }

    public static GroupArgs readGroupArgs(Bundle args) {
        // Returns null when there are no arguments or no GroupArgs under the key.
        return args != null ? args.getParcelable(ARG_GROUP) : null;
    }

    private static CreateEditAnnotationGroupDialog createInstance(Callback listener) {
        CreateEditAnnotationGroupDialog dialog = new CreateEditAnnotationGroupDialog();
        dialog.setCallback(listener);
        return dialog;
    }

    private static CreateEditAnnotationGroupDialog createEditInstance(
            String id,
            String name,
            String description,
            Callback listener
    ) {
        GroupArgs group = new GroupArgs(id, name, description);
        Bundle args = new Bundle();
        // Stored as a Parcelable in the arguments, so the group data survives recreation, unlike
        // the callback.
        args.putParcelable(ARG_GROUP, group);

        CreateEditAnnotationGroupDialog dialog = new CreateEditAnnotationGroupDialog();
        dialog.setArguments(args);
        dialog.setCallback(listener);

        return dialog;
    }

    public static boolean attachCallback(Callback callback, FragmentManager fm) {
        // The tag must match the one used by show in both factories.
        Fragment fragment = fm.findFragmentByTag("CreateEditAnnotationGroupDialog");
        if (fragment instanceof CreateEditAnnotationGroupDialog) {
            ((CreateEditAnnotationGroupDialog) fragment).setCallback(callback);
            return true;
        } else {
            // Returns false when no dialog with the tag exists, for example when none is showing.
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.WideDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_annotation_groups_create_dialog, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        GroupArgs group = readGroupArgs(getArguments());
        if (group != null) {
            // groupId is set only here, so edit mode depends on the arguments alone.
            groupId = group.getId();
        }

        TextView title = root.findViewById(R.id.dialog_annotation_group_title);
        title.setText(
                isEditMode()
                        ? R.string.annotation_group_create_dialog_title_edit
                        : R.string.annotation_group_create_dialog_title_create
        );

        TextView apply = root.findViewById(R.id.dialog_annotation_group_description_apply);
        apply.setText(
                isEditMode()
                        ? R.string.annotation_group_create_dialog_apply_update
                        : R.string.annotation_group_create_dialog_apply_new
        );
        apply.setOnClickListener(this);

        TextView cancel = root.findViewById(R.id.dialog_annotation_group_description_cancel);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(this);

        nameInput = root.findViewById(R.id.dialog_annotation_group_name_input);
        descriptionInput = root.findViewById(R.id.dialog_annotation_group_description_input);

        if (group != null) {
            nameInput.setText(group.getName());
            // Puts the cursor after the prefilled name.
            nameInput.setSelection(nameInput.getText().length());
            descriptionInput.setText(group.getDescription());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_annotation_group_description_apply:
                String name = nameInput.getText().toString().trim();

                // A name of spaces trims to empty, shows the error and leaves the dialog open.
                if (name.length() == 0) {
                    showErrorMessage(R.string.annotation_group_create_dialog_error_empty);
                    return;
                }

                String description = descriptionInput.getText().toString();
                // callback must be set by this point; after recreation that takes attachCallback.
                // In create mode groupId is null.
                callback.onGroupSubmitted(
                        groupId,
                        name,
                        TextUtils.isEmpty(description) ? null : description
                );

                dismiss();
                // The success message follows only a create, not an update.
                if (!isEditMode()) {
                    showInfoMessage(R.string.annotation_group_creation_popup_success);
                }

                break;
            case R.id.dialog_annotation_group_description_cancel:
                dismiss();
                break;
        }
    }

    protected boolean isEditMode() {
        return groupId != null;
    }

    protected void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Holds the edited group's data for the arguments; the parcel reads fields in the same order
     * writeToParcel writes them.
     */
    private static final class GroupArgs implements Parcelable {
        public static final Creator<GroupArgs> CREATOR = new Creator<GroupArgs>() {

            @Override
            public GroupArgs createFromParcel(Parcel source) {
                return new GroupArgs(source);
            }

            @Override
            public GroupArgs[] newArray(int size) {
                return new GroupArgs[size];
            }
        };

        private String id;
        private String name;
        private String description;

        /**
         * The order id, name, description must match writeToParcel, or the values swap.
         */
        private GroupArgs(Parcel source) {
            this.id = source.readString();
            this.name = source.readString();
            this.description = source.readString();
        }

        private GroupArgs(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        String getDescription() {
            return description;
        }

        String getName() {
            return name;
        }

        String getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.description);
        }
    }

    public interface Callback {
        void onGroupSubmitted(String id, String name, String description);
    }
}
