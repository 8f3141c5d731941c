/*
 * Shows a non-cancelable dialog with the given title and message whose only way out is OK; any
 * dismissal then finishes the host activity.
 */
package de.welralia.lookup.ui.fragment.concuurentreading;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;

import unnamed.AlertDialogBuilder;

/**
 * Tells the reader why reading cannot go on, then closes the reading screen.
 */
public class TerminatingDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    public static void showDialog(String title, String message, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        TerminatingDialogFragment dialog = new TerminatingDialogFragment();
        dialog.setArguments(args);
        // Back and taps outside do not close it, so the user must press OK.
        dialog.setCancelable(false);
        dialog.show(fragmentManager, "TerminatingDialogFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialogBuilder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create();
    }

    /**
     * Every dismissal ends here, so the activity finishes however the dialog closes. getActivity
     * is null once the fragment is detached, and then nothing is finished.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
