/*
 * Offers a list of export formats for the annotations of the version id in the arguments. Choosing
 * one builds the text of all annotations, writes it to a per-version file in the cache directory
 * and then shares the same text. fields supplies each annotation's columns and needs the dialog's
 * parent fragment to be an AnnotationsFragment, so show must be given that fragment's child
 * fragment manager.
 */
package de.welralia.lookup.ui.fragment.annotationsexport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;

import unnamed.AnnotationItem;
import unnamed.AnnotationStore;
import unnamed.ShareUtils;
import unnamed.ToastUtils;

import de.welralia.lookup.ui.fragment.AnnotationsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports a version's annotations: asks for the format (plain text or CSV), writes them to a file
 * in the app's cache and offers the file's text to share.
 */
public class ExportAnnotationsDialog extends DialogFragment {
    private static final String ARG_VERSION_ID = "ARG_VERSION_ID";

    public static void show(long versionId, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        args.putLong(ARG_VERSION_ID, versionId);
        ExportAnnotationsDialog dialog = new ExportAnnotationsDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, ExportAnnotationsDialog.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.annotations_export_title)
                .setItems(R.array.annotations_export_formats, (dialog, which) -> export(which == 1))
                .create();
    }

    private void export(boolean csv) {
        long versionId = requireArguments().getLong(ARG_VERSION_ID);
        StringBuilder text = new StringBuilder();
        for (AnnotationItem item : AnnotationStore.getAnnotations(versionId)) {
            List<String> fields = fields(item);
            // CSV quotes every field and doubles the quotes inside it, e.g. Say "no" becomes "Say
            // ""no""", so commas and line breaks stay inside the field.
            if (csv) {
                for (int i = 0; i < fields.size(); i++) {
                    fields.set(i, '"' + fields.get(i).replace("\"", "\"\"") + '"');
                }
            }
            // Plain text puts one field per line and a blank line between annotations. CSV puts
            // one annotation per row, and the row's column count varies with its number of notes.
            text.append(TextUtils.join(csv ? "," : "\n", fields)).append(csv ? "\n" : "\n\n");
        }
        // The same version and format always give the same name, so each export replaces the
        // previous file.
        File file = new File(requireContext().getCacheDir(), "annotations-" + versionId + (csv ? ".csv" : ".txt"));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ToastUtils.show(requireContext(), getString(R.string.annotations_export_failed));
            return;
        }
        ShareUtils.shareText(requireContext(), text.toString(), R.string.share_with);
    }

    /** The annotation's pages as the list shows them, its text and the notes attached to it. */
    private List<String> fields(AnnotationItem item) {
        List<String> fields = new ArrayList<>();
        // Throws ClassCastException unless the parent fragment is an AnnotationsFragment.
        fields.add(((AnnotationsFragment) requireParentFragment()).getPageText(item).toString());
        // An annotation without a place still gets an empty text field, so the page and text
        // columns keep their positions.
        fields.add(item.getPlace() != null ? item.getPlace().getAnnotatedText() : "");
        for (AnnotationItem.AttachmentItem attachment : item.getAttachments()) {
            // Attachments without a note add no field.
            if (attachment.getContent().getNote() != null) {
                fields.add(attachment.getContent().getNote());
            }
        }
        return fields;
    }
}
