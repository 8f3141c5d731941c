/*
 * Drives two parts of the reader screen for one version: the left drawer with an annotation's text
 * note and attachments, and the selection bar for marks on the shown page. For the drawer,
 * setAnnotation must come before showAnnotation. showAnnotation picks or creates the note, and
 * onPause writes the edited text back through AnnotationStore. The uuid of the annotation to
 * reopen is kept in pendingAnnotationUuid and survives recreation through saveState and
 * restoreState. For the bar, selectAnnotation starts one action mode, reuses it while it is shown,
 * and onActionModeFinished resets that state.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import com.feuertrutz.brandschutzatlas.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.AnnotationGroupPickerFragment;
import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;

import java.util.List;

/**
 * Opens an annotation's note and attachments for a screen that lists or shows annotations, and
 * keeps which annotation waits to be opened.
 */
public class ReaderCallbacks {
    /**
     * Bundle key under which saveState writes the pending uuid and restoreState reads it back.
     */
    private static final String STATE_ANNOTATION_UUID = "STATE_ANNOTATION_UUID";
    private final Activity activity;
    private final ReaderListener listener;
    private final long versionId;
    /**
     * actionModeCallback and actionMode are set together in selectAnnotation and cleared together
     * in onActionModeFinished. A non-null actionMode means the bar is showing.
     */
    private ReaderActionModeCallback actionModeCallback;
    private ActionMode actionMode;
    private AnnotationItem selectedAnnotation;
    /**
     * Set only for a selection that has no stored Annotation yet.
     */
    private AnnotationItem activeAnnotation;
    /**
     * A uuid waiting to be opened once data arrive; setAnnotation clears it when that annotation
     * is shown.
     */
    private String pendingAnnotationUuid;
    /**
     * The annotation whose note the drawer holds; showAnnotation reads it.
     */
    private AnnotationItem shownAnnotation;
    /** The text note shown in the drawer, not yet stored when it has no uuid. */
    private AnnotationContent shownNote;

    public ReaderCallbacks(Activity activity, ReaderListener listener, long versionId) {
        this.activity = activity;
        this.listener = listener;
        this.versionId = versionId;
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle, as on a first start, leaves the current value in place.
        if (savedInstanceState != null) {
            pendingAnnotationUuid = savedInstanceState.getString(STATE_ANNOTATION_UUID);
        }
    }

    public void saveState(Bundle outState) {
        // Saves the computed value, so an annotation open in the drawer is reopened after
        // recreation even though the field itself may be null.
        outState.putString(STATE_ANNOTATION_UUID, getPendingAnnotationUuid());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The note and its attachments are edited in the drawer; no screen is started for a result.
    }

    public void onPause() {
        if (shownNote == null) {
            return;
        }
        String text = ((EditText) listener.getLeftDrawerLayout().findViewById(R.id.left_drawer_note)).getText()
                .toString().trim();
        // The trimmed drawer text is compared with the stored note, with a null note treated as
        // empty. For example, a stored null note and typed spaces give "" on both sides, so
        // nothing is written.
        if (text.equals(shownNote.getNote() == null ? "" : shownNote.getNote())) {
            return;
        }
        shownNote.setNote(text);
        // No uuid means showAnnotation created this content and it is not stored yet, so it is
        // inserted rather than updated.
        if (shownNote.getUuid() == null) {
            AnnotationStore.insertContent(shownNote);
        } else {
            AnnotationStore.updateContent(shownNote);
        }
    }

    /**
     * The uuid of the annotation that is opened once the data arrive (the one shown while the
     * drawer is open, so that new data show it again); null if none.
     */
    public String getPendingAnnotationUuid() {
        // Falls back to the shown annotation only while the sliding menu is open. With the drawer
        // closed and nothing pending, the result is null.
        if (pendingAnnotationUuid == null && shownAnnotation != null && listener.getSlidingMenu().isMenuShowing()) {
            return shownAnnotation.getAnnotation().getUuid();
        }
        return pendingAnnotationUuid;
    }

    public void setAnnotation(AnnotationItem annotation) {
        shownAnnotation = annotation;
        pendingAnnotationUuid = null;
    }

    /** Shows the annotation's text note, and a row for each attachment, in the host's left drawer. */
    public void showAnnotation() {
        // The first Text attachment becomes the editable note; any later Text attachment only
        // appears in the list.
        shownNote = null;
        for (AnnotationItem.AttachmentItem attachment : shownAnnotation.getAttachments()) {
            if (shownNote == null && attachment.getContent().getType() == AnnotationContent.ContentType.Text) {
                shownNote = attachment.getContent();
            }
        }
        // With no text attachment, a new, unstored Text content is tied to the annotation's uuid;
        // onPause inserts it once its text differs from empty.
        if (shownNote == null) {
            shownNote = new AnnotationContent();
            shownNote.setAnnotationUuid(shownAnnotation.getAnnotation().getUuid());
            shownNote.setType(AnnotationContent.ContentType.Text);
        }
        View drawer = listener.getLeftDrawerLayout();
        ((EditText) drawer.findViewById(R.id.left_drawer_note)).setText(shownNote.getNote());
        new AttachmentList(activity).show(shownAnnotation.getAttachments(),
                drawer.findViewById(R.id.left_drawer_attachments), new AttachmentCallback() {
                    @Override
                    public void onRemove(AttachmentList.AttachmentItem item) {
                        // The note is stored first: the new data show the drawer again.
                        onPause();
                        AnnotationStore.deleteContent(item.getContent());
                    }
                });
        listener.getSlidingMenu().showMenu();
    }

    public void openAnnotation(AnnotationItem annotation) {
        // The uuid is set before onPause, so that if storing the note brings new data, they find
        // this uuid pending. An annotation whose uuid is null is not shown.
        pendingAnnotationUuid = annotation.getAnnotation().getUuid();
        // A note that is stored here brings new data, and with them the annotation opens.
        onPause();
        if (pendingAnnotationUuid != null) {
            setAnnotation(annotation);
            showAnnotation();
        }
    }

    // The reader's text selection bar (ReaderActionModeCallback) works through the members below.

    /** The host, when it is the reader. */
    public ReaderActivity getReaderActivity() {
        // The cast throws ClassCastException when the host is not a ReaderActivity, so every
        // member from here on needs the reader as its host.
        return (ReaderActivity) activity;
    }

    public PDFFragment getPdfFragment() {
        return getReaderActivity().getCurrentFragment();
    }

    /**
     * Shows the selection bar for what is selected on the shown page: a stored mark, or text that
     * is no annotation yet (an item without an annotation, the active one).
     */
    public void selectAnnotation(AnnotationItem annotation) {
        selectedAnnotation = annotation;
        // activeAnnotation is set only for an unsaved selection and is cleared when a stored mark
        // is selected.
        activeAnnotation = annotation.getAnnotation() == null ? annotation : null;
        // While the bar is shown, only its annotation changes and it redraws; a second action mode
        // is never started.
        if (actionMode != null) {
            actionModeCallback.setAnnotation(annotation);
            actionModeCallback.invalidateReader();
            return;
        }
        actionModeCallback = new ReaderActionModeCallback(this);
        actionModeCallback.setAnnotation(annotation);
        getReaderActivity().setUiFlags(true, 2);
        actionMode = getReaderActivity().startActionMode(actionModeCallback);
    }

    /** The stored marks of the shown page. */
    public List<AnnotationItem> getAnnotations() {
        return getPdfFragment().getPdfView().getMarks();
    }

    /** What the selection bar shows: a stored mark or the active text selection; null without a bar. */
    public AnnotationItem getSelectedAnnotation() {
        return selectedAnnotation;
    }

    /** The text selection that is not yet an annotation, or null. */
    public AnnotationItem getActiveAnnotation() {
        return activeAnnotation;
    }

    public void clearActiveAnnotation() {
        activeAnnotation = null;
    }

    /** The selection bar while it is shown, or null. */
    public ActionMode getActionMode() {
        return actionMode;
    }

    public void onActionModeFinished() {
        // Clearing these lets the next selectAnnotation start a fresh bar. activeAnnotation is
        // left as it is until clearActiveAnnotation.
        actionMode = null;
        actionModeCallback = null;
        selectedAnnotation = null;
        PDFFragment page = getPdfFragment();
        // There may be no current page fragment.
        if (page != null) {
            page.reset();
        }
    }

    public void dismissSelection() {
        // Does nothing when no bar is shown.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Marks the annotation's text; color is null for underline and crossed out. Selected text
     * becomes a stored mark, which the bar then shows. In a trial, the annotation notice shows
     * instead.
     */
    public void addMark(AnnotationItem annotation, Annotation.AnnotationType type, Annotation.AnnotationColor color) {
        // In a trial, the notice replaces the mark and nothing is stored.
        if (getReaderActivity().sendTrialNotice(ReaderActivity.ACTION_ANNOTATIONS_UNSUPPORTED)) {
            return;
        }
        Annotation mark = annotation.getAnnotation();
        // A stored mark is restyled in place and keeps its groups.
        if (mark != null) {
            mark.setType(type);
            mark.setColor(color);
            AnnotationStore.update(mark);
            return;
        }
        AnnotationPlace place = annotation.getPlace();
        // A new mark spans the selection's start to end page and joins the groups currently
        // selected in the annotation service. The item that AnnotationStore.add returns then takes
        // the selection's place in the bar.
        mark = new Annotation(getPdfFragment().getVersionId(), type, place.getStartPage(), place.getEndPage());
        mark.setColor(color);
        mark.setGroupUuids(App.getAnnotationService().getSelectedGroupUuids());
        selectAnnotation(AnnotationStore.add(mark, place, null));
    }

    /** Returns true when the annotation's existing note was handled (shown when show is true). */
    public boolean handleExistingNote(AnnotationItem annotation, boolean show) {
        // A null or empty note counts as no note: the result is false and nothing opens.
        if (TextUtils.isEmpty(annotation.getContent().getNote())) {
            return false;
        }
        if (show) {
            openNote(annotation);
        }
        return true;
    }

    /** Opens the note of a stored annotation, with its attachments, in the left drawer. */
    public void openNote(AnnotationItem annotation) {
        // Matches by uuid against the stored items, so the drawer gets the stored item with its
        // attachments rather than the passed one. Every match is opened.
        for (AnnotationItem stored : AnnotationStore.getAnnotations(versionId)) {
            if (stored.getAnnotation().getUuid().equals(annotation.getAnnotation().getUuid())) {
                openAnnotation(stored);
            }
        }
    }

    public void shareAnnotation(AnnotationItem annotation) {
        ShareUtils.shareText(activity, annotation.getPlace().getAnnotatedText(), R.string.share_with);
    }

    /** Opens the group picker for the selected annotation; the picked groups go to the annotation service. */
    public void showAnnotationGroup(int page, String annotationUuid) {
        // The groups come from the bar's selected annotation, and the picker's result is applied
        // to that same annotation.
        Annotation annotation = selectedAnnotation.getAnnotation();
        AnnotationGroupPickerFragment.show(annotation.getGroupUuids(), annotationUuid,
                (groups, uuid) -> App.getAnnotationService().setAnnotationGroups(annotation, groups),
                getReaderActivity().getSupportFragmentManager());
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

        /**
         * These defaults let a host implement only the drawer getters.
         */
        default AnnotationsFragment getAnnotationsFragment() {
            return null;
        }

        default void onRemoveAnnotation(AnnotationItem annotation) {
        }

        /** The version's annotations, its groups and its bookmarks have been loaded. */
        default void onAnnotationDataLoaded(List<AnnotationItem> annotations, List<Group> groups,
                List<AnnotationItem> bookmarks) {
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
