/*
 * Asks the user whether to subscribe to a shared annotation group, naming the owner and the group
 * in the message, and passes the answer to the app's subscription handler. The group data travels
 * as a Parcelable in the arguments so it survives recreation. Yes accepts and dismisses; the
 * cancel button, a touch outside or back cancels the dialog, and onCancel then declines.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;

import java.util.Objects;

public class SubscribeToAnnotationGroupDialog extends DialogFragment
        implements View.OnClickListener
{

    /**
     * Key for the SubscribeData parcel that newInstance puts into the arguments.
     */
    private static final String ARG_SUB_DATA = "ARG_SUB_DATA";
    private SubscribeData subscribeData;

    /**
     * Goes through dismiss rather than cancel, so onCancel does not run and the handler is not
     * told to decline.
     */
    public static boolean dismissIfPresent(FragmentManager fragmentManager)
    {
        Fragment fragment = fragmentManager
                .findFragmentByTag(SubscribeToAnnotationGroupDialog.class
                        .getSimpleName());
        if (fragment instanceof SubscribeToAnnotationGroupDialog)
        {
            ((SubscribeToAnnotationGroupDialog) fragment).dismiss();
            return true;
        }
        return false;
    }

    /**
     * Returns null for null arguments or when nothing is stored under the key.
     */
    public static SubscribeData getSubscribeData(Bundle args)
    {
        if (args != null)
        {
            return args.getParcelable(ARG_SUB_DATA);
        }
        return null;
    }

    private static SubscribeToAnnotationGroupDialog newInstance(String groupUuid,
            String groupName,
            String ownerName)
    {
        SubscribeData subscribeData = new SubscribeData(groupUuid,
                groupName,
                ownerName);
        Bundle args = new Bundle();
        args.putParcelable(ARG_SUB_DATA, subscribeData);
        SubscribeToAnnotationGroupDialog dialog = new SubscribeToAnnotationGroupDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Checks by the same class-name tag that show uses.
     */
    public static boolean isShown(FragmentManager fm)
    {
        Fragment fragment = fm
                .findFragmentByTag(SubscribeToAnnotationGroupDialog.class
                        .getSimpleName());
        return fragment instanceof SubscribeToAnnotationGroupDialog;
    }

    public static void show(String groupUuid,
            String groupName,
            String ownerName,
            FragmentManager fm)
    {
        SubscribeToAnnotationGroupDialog.newInstance(groupUuid,
                groupName,
                ownerName).show(fm,
                        SubscribeToAnnotationGroupDialog.class
                                .getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WideDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(
                R.layout.fragment_annotation_groups_subscribe_dialog,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A dialog without this data fails here, before any view is bound.
        subscribeData = Objects
                .requireNonNull(getSubscribeData(getArguments()));

        TextView messageView = view
                .findViewById(R.id.dialog_annotation_group_subscribe_message);
        messageView.setText(getString(
                R.string.annotation_group_subscribe_invitation_message,
                subscribeData.getOwnerName(),
                subscribeData.getGroupName()));
        view.findViewById(R.id.dialog_annotation_group_subscribe_yes)
                .setOnClickListener(this);
        view.findViewById(R.id.dialog_annotation_group_subscribe_cancel)
                .setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside cancels the dialog, which runs onCancel, so it counts as declining.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Runs for each cancel path: back, touch outside and the cancel button.
        App.getSubscriptionHandler().decline();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.dialog_annotation_group_subscribe_cancel:
            {
                // Cancel rather than dismiss, so onCancel runs and declines.
                getDialog().cancel();
                break;
            }
            case R.id.dialog_annotation_group_subscribe_yes:
            {
                // Accept comes first; dismiss does not trigger onCancel, so no decline follows.
                App.getSubscriptionHandler().accept();
                dismiss();
                break;
            }
        }
    }

    /**
     * Carries the invitation's group UUID, group name and owner name through the arguments bundle.
     */
    private static final class SubscribeData implements Parcelable
    {

        public static final Creator<SubscribeData> CREATOR = new Creator<SubscribeData>()
        {
            @Override
            public SubscribeData createFromParcel(Parcel src)
            {
                return new SubscribeData(src);
            }

            @Override
            public SubscribeData[] newArray(int size)
            {
                return new SubscribeData[size];
            }
        };
        private String groupName;
        private String groupUuid;
        private String ownerName;

        /**
         * Reads in the order writeToParcel writes: UUID, group name, owner name; a parcel with a
         * null UUID fails here.
         */
        SubscribeData(Parcel in)
        {
            groupUuid = Objects
                    .requireNonNull(in.readString());
            groupName = in.readString();
            ownerName = in.readString();
        }

        SubscribeData(String groupUuid,
                String groupName,
                String ownerName)
        {
            this.groupUuid = groupUuid;
            this.groupName = groupName;
            this.ownerName = ownerName;
        }

        String getGroupName()
        {
            return groupName;
        }

        String getOwnerName()
        {
            return ownerName;
        }

        @Override
        public int describeContents()
        {
            // The parcel holds no file descriptors, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The order must match the Parcel constructor; changing only one side would swap the
            // fields on reading.
            dest.writeString(groupUuid);
            dest.writeString(groupName);
            dest.writeString(ownerName);
        }
    }
}
