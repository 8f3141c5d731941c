package de.welralia.lookup.ui.fragment.annotationsexport;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Exports a version's annotations.
 */
public class ExportAnnotationsDialog extends DialogFragment {

    public static void show(long versionId, FragmentManager fragmentManager) {
        // TODO(annotations): ask for the export format and send the version's annotations
    }
}
