package de.welralia.lookup.ui.fragment.base;

import androidx.fragment.app.DialogFragment;

/**
 * The app's dialogs; each shows its own layout with its own title and back button.
 */
public class BaseDialogFragment extends DialogFragment {
}
