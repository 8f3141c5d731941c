package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens an annotation's note and attachments for a screen that lists or shows annotations, and
 * keeps which annotation waits to be opened.
 */
public class ReaderCallbacks {
    private final Activity activity;
    private final ReaderListener listener;
    private final long versionId;

    public ReaderCallbacks(Activity activity, ReaderListener listener, long versionId) {
        this.activity = activity;
        this.listener = listener;
        this.versionId = versionId;
    }

    public void restoreState(Bundle savedInstanceState) {
        // TODO(annotations): restore the annotation that waits to be opened
    }

    public void saveState(Bundle outState) {
        // TODO(annotations): save the annotation that waits to be opened
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TODO(annotations): take the result of the note and attachment screens
    }

    public void onPause() {
        // TODO(annotations): store a note that is being edited
    }

    /** The uuid of the annotation that is opened once the data arrive; null if none. */
    public String getPendingAnnotationUuid() {
        // TODO(annotations): the annotation that waits to be opened
        return null;
    }

    public void setAnnotation(Annotation2 annotation) {
        // TODO(annotations): take the annotation to show
    }

    public void showAnnotation() {
        // TODO(annotations): show the note and attachments in the left drawer
    }

    public void openAnnotation(Annotation2 annotation) {
        // TODO(annotations): open the annotation's note and attachments
    }

    // The reader's text selection bar (ReaderActionModeCallback) works through the members below.

    /** The host, when it is the reader. */
    public ReaderActivity getReaderActivity() {
        return (ReaderActivity) activity;
    }

    public PDFFragment getPdfFragment() {
        return getReaderActivity().getCurrentFragment();
    }

    /** The annotations of the shown page. */
    public List<Annotation2> getAnnotations() {
        // TODO(reader marks): the annotations of the shown page.
        return new ArrayList<>();
    }

    /** The annotation selected on the page, or null. */
    public Annotation2 getSelectedAnnotation() {
        // TODO(reader marks): the annotation selected on the page.
        return null;
    }

    /** The text selection that is not yet an annotation, or null. */
    public Annotation2 getActiveAnnotation() {
        // TODO(reader marks): the selected text that is not stored yet.
        return null;
    }

    public void clearActiveAnnotation() {
        // TODO(reader marks): drop the selected text.
    }

    /** The selection bar while it is shown, or null. */
    public ActionMode getActionMode() {
        // TODO(reader marks): the selection bar started for the selected annotation.
        return null;
    }

    public void onActionModeFinished() {
        // TODO(reader marks): forget the finished selection bar.
    }

    public void dismissSelection() {
        // TODO(reader marks): close the selection bar and drop the selection.
    }

    /** Marks the annotation's text; color is null for underline and crossed out. */
    public void addMark(Annotation2 annotation, Annotation.AnnotationType type, Annotation.AnnotationColor color) {
        // TODO(reader marks): store the mark and redraw the page.
    }

    /** Returns true when the annotation's existing note was handled (shown when show is true). */
    public boolean handleExistingNote(Annotation2 annotation, boolean show) {
        // TODO(reader marks): open the annotation's note if it has one.
        return false;
    }

    public void openNote(Annotation2 annotation) {
        // TODO(reader marks): open the note editor for the annotation.
    }

    public void shareAnnotation(Annotation2 annotation) {
        // TODO(reader marks): share the annotated text.
    }

    public void showAnnotationGroup(int page, String annotationUuid) {
        // TODO(reader marks): pick the groups of the annotation.
    }

    /**
     * The reader's position: its version and table of contents, its search, and the document page
     * shown (0-based).
     */
    public interface NavigationListener extends TocProvider, PDFFragment.SearchHost {

        int getCurrentDocumentPage();
    }

    /**
     * The screen that hosts the annotation lists or the pages.
     */
    public interface ReaderListener {

        SlidingMenu getSlidingMenu();

        View getLeftDrawerLayout();

        default AnnotationsFragment getAnnotationsFragment() {
            return null;
        }

        default void onRemoveAnnotation(Annotation2 annotation) {
        }

        /** The version's annotations, its groups and its bookmarks have been loaded. */
        default void onAnnotationDataLoaded(List<Annotation2> annotations, List<Group> groups,
                List<Annotation2> bookmarks) {
        }
    }

    /**
     * Events of the reader sign-in service (ReaderService): registration, login failures and
     * login providers.
     */
    public interface Listener {
        void onAccountCreated(String login, String password, String provider);

        void onProviderUpdated(String providerId);

        void onPasswordError(String email, ErrorInfo error);

        void onProvidersChanged();

        void onRegistrationComplete(String provider, String email, String password);

        void onLoginFailed(ErrorInfo error);

        void onRegistrationError(ErrorInfo error);
    }
}
