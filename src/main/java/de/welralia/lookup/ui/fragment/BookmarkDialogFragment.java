/*
 * Lets the user edit the text note attached to one bookmark, in a dialog that back presses and
 * outside taps do not close. onCreate reads the bookmark uuid from the arguments and loads its
 * annotation content, creating and storing an empty text content if there is none. onCreateView
 * then finds the views, sets the title from the content's update time and fills the input. Apply
 * writes the trimmed text through the repository only when it differs from the stored note. Apply
 * and cancel both hide the keyboard, dismiss and call onEditFinished on the parent fragment, which
 * must implement Listener.
 */
package de.welralia.lookup.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.AnnotationContent;

import de.welralia.lookup.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.KeyboardUtils;

public class BookmarkDialogFragment extends DialogFragment implements View.OnClickListener {

    private View applyButton;
    private View cancelButton;

    private TextView titleView;
    private EditText noteInput;

    private String bookmarkUuid;
    /**
     * Set once in onCreate and shared by the title, the text restore and applyChanges; it stays
     * the same object that the repository gets back on update.
     */
    private AnnotationContent annotationContent;

    /**
     * The parent fragment, taken in onAttach; it gets both callbacks.
     */
    private Listener listener;

    /**
     * Uses the fields filled by findViews, so findViews must run first.
     */
    private void setUpViews(Bundle savedInstanceState) {
        updateTitle();
        restoreNoteText(savedInstanceState);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void applyChanges() {
        String text = noteInput.getText().toString().trim();
        // The comparison is on trimmed text, so "  abc " against a stored "abc" writes nothing and
        // sends no onNoteChanged. A null stored note never equals the text, so even an empty input
        // is then saved as "".
        if (!text.equals(annotationContent.getNote())) {
            annotationContent.setNote(text);
            App.getRepository().updateAnnotationContent(annotationContent);
            listener.onNoteChanged(text);
        }

        // Runs on both paths after any save, so onEditFinished always comes after onNoteChanged.
        KeyboardUtils.hideKeyboard(requireActivity(), noteInput);
        dismiss();
        listener.onEditFinished();
    }

    private void cancelChanges() {
        KeyboardUtils.hideKeyboard(requireActivity(), noteInput);
        dismiss();
        listener.onEditFinished();
    }

    private void findViews(View parent) {
        titleView = parent.findViewById(R.id.tv_title);
        applyButton = parent.findViewById(R.id.btn_apply);
        cancelButton = parent.findViewById(R.id.btn_cancel);
        noteInput = parent.findViewById(R.id.fragment_bookmark_edit_text);
    }

    private void loadAnnotation(String uuid) {
        List<AnnotationContent> contents = App.getRepository().findAnnotationContents(uuid);

        // With several contents only the first one is edited.
        if (contents.isEmpty()) {
            annotationContent = new AnnotationContent();
            annotationContent.setAnnotationUuid(uuid);
            annotationContent.setType(AnnotationContent.ContentType.Text);
            annotationContent.setUpdateTime(new Date());
            // Stored at once, so opening and then cancelling still leaves an empty text content
            // for the bookmark.
            App.getRepository().insertAnnotationContent(annotationContent);
        } else {
            annotationContent = contents.get(0);
        }
    }

    /**
     * Saved state takes priority over the stored note, so unsaved typing survives recreation. The
     * key must match the one written in onSaveInstanceState.
     */
    private void restoreNoteText(Bundle savedInstanceState) {
        String text;

        if (savedInstanceState != null) {
            text = savedInstanceState.getString("STATE_CURRENT_TEXT");
        } else {
            text = annotationContent == null ? "" : annotationContent.getNote();
        }

        noteInput.setText(text);
        // Puts the cursor after the last character so typing continues the note.
        noteInput.setSelection(noteInput.getText().length());
    }

    private void updateTitle() {
        Date date = annotationContent == null ? new Date() : annotationContent.getUpdateTime();
        Resources res = getResources();
        String format = res.getString(R.string.annotation_date_format);
        // Locale.US keeps month and day names the same on every device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        String dateString = dateFormat.format(date);
        String title = res.getString(R.string.attachment_bookmark_title, dateString);
        titleView.setText(title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Assigned only once; onDetach clears it again.
        if (listener == null) {
            // The dialog must be shown from a parent fragment that implements Listener;
            // BookmarksFragment does this through its child fragment manager.
            listener = (Listener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        setStyle(STYLE_NO_TITLE, R.style.ModalDialog);
        // The arguments must be set, with the key that BookmarksFragment.editNote writes.
        this.bookmarkUuid = args.getString("EXTRA_BOOKMARK_UUID");
        loadAnnotation(bookmarkUuid);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the content view is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.fragment_dialog_bookmark, container, false);
        findViews(root);
        setUpViews(savedInstanceState);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the raw, untrimmed text; trimming happens only on apply.
        outState.putString("STATE_CURRENT_TEXT", noteInput.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_apply:
                applyChanges();
                break;
            case R.id.btn_cancel:
                cancelChanges();
                break;
        }
    }

    public interface Listener {

        void onNoteChanged(String noteString);

        void onEditFinished();
    }
}
