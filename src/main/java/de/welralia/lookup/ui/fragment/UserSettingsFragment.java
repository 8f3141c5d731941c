package de.welralia.lookup.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.feuertrutz.brandschutzatlas.R;

import unnamed.AlertDialogBuilder;

/**
 * The user's settings, opened from the library's action bar.
 */
public class UserSettingsFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // TODO(accounts): the user's settings; for now the dialog only closes.
        return new AlertDialogBuilder(requireActivity())
                .setTitle(R.string.user_settings_title)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .create();
    }
}
