/*
 * Shows a warning dialog whose message string is formatted with the seconds left. Only one
 * countdown is kept under its tag, because showCountdown dismisses the previous one first.
 * Pressing OK reports user activity to the concurrent-reading manager.
 */
package de.welralia.lookup.ui.fragment.concuurentreading;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;

import unnamed.AlertDialogBuilder;

/**
 * Warns an idle reader that the concurrent-reading slot ends in the given number of seconds.
 */
public class CountdownDialogFragment extends DialogFragment {
    private static final String TAG = "CountdownDialogFragment";
    private static final String ARG_SECONDS = "ARG_SECONDS";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    /** message is a string resource with the seconds as its argument. A shown countdown is replaced. */
    public static void showCountdown(long secondsLeft, int message, FragmentManager fragmentManager) {
        // dismissAllowingStateLoss also works after the activity's state was saved, where dismiss
        // would throw.
        Fragment shown = fragmentManager.findFragmentByTag(TAG);
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
        Bundle args = new Bundle();
        args.putLong(ARG_SECONDS, secondsLeft);
        args.putInt(ARG_MESSAGE, message);
        CountdownDialogFragment dialog = new CountdownDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_warning)
                .setMessage(getString(args.getInt(ARG_MESSAGE), args.getLong(ARG_SECONDS)))
                // A tap on the dialog does not reach the reading screen, so OK counts as activity.
                .setOkButton(R.string.ok, R.drawable.ic_done_white, v -> App.getConcurrentReadingManager().onUserActivity())
                .create();
    }
}
