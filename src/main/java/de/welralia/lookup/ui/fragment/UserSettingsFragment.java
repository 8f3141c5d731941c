/*
 * Shows a single-choice list of the app's languages, each named in its own language, with the
 * saved one checked; picking one saves it and recreates the activity to apply it.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.feuertrutz.brandschutzatlas.R;

import java.util.List;
import java.util.Locale;

import unnamed.DeviceUtils;
import unnamed.LocaleUtils;

/**
 * The user's settings, opened from the library's action bar: the language of the app's screens.
 */
public class UserSettingsFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> languages = LocaleUtils.getLanguages(requireContext());
        String[] names = new String[languages.size()];
        for (int i = 0; i < names.length; i++) {
            // E.g. the code "de" is shown as "Deutsch".
            Locale locale = new Locale(languages.get(i));
            names[i] = locale.getDisplayLanguage(locale);
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.user_settings_title)
                .setSingleChoiceItems(names, languages.indexOf(DeviceUtils.getSavedLanguage()), (dialog, which) -> {
                    // Taken before dismiss, since requireActivity throws once the fragment is no
                    // longer attached.
                    Activity activity = requireActivity();
                    DeviceUtils.saveLanguage(languages.get(which));
                    dismiss();
                    // The activity is made again, so its context is wrapped in the new language.
                    activity.recreate();
                })
                .create();
    }
}
