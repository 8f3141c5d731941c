/*
 * startEditing hands a new GraphicAnnotationsController to the current page's editor together with
 * an end callback, then starts that controller as an action mode. The callback, not stopEditing,
 * clears the mode and tells the listener. The shown or hidden flag lives in AnnotationSettings and
 * is carried across recreation through saveState and restoreState. The activity must be a
 * ReaderActivity, since both paths cast to it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;

import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;

/**
 * Switches the reader's annotations on and off, and runs the graphic annotation editing bar
 * (GraphicAnnotationsController) as an action mode. The listener hears when editing starts and
 * ends.
 */
public class AnnotationModeController {
    /**
     * Bundle key for the shown flag.
     */
    private static final String STATE_ENABLED = "STATE_ANNOTATIONS_ENABLED";
    private final Activity activity;
    private final Listener listener;
    private ActionMode actionMode;

    public AnnotationModeController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean isEditing() {
        return actionMode != null;
    }

    /** Starts editing with the given graphic annotation selected, or none. */
    public void startEditing(GraphicAnnotation annotation) {
        GraphicAnnotationsController controller = new GraphicAnnotationsController(activity);
        ((ReaderActivity) activity).getCurrentFragment().getAnnotationController().getEditor()
                .startEditing(controller, annotation, this::onEditingEnded);
        actionMode = activity.startActionMode(controller);
        listener.onModeChanged(true);
    }

    private void onEditingEnded() {
        actionMode = null;
        listener.onModeChanged(false);
    }

    public void stopEditing() {
        // Only finishes the action mode; isEditing stays true until the editor calls
        // onEditingEnded.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /** Whether annotations are shown on the pages. */
    public boolean isEnabled() {
        return AnnotationSettings.getInstance().isAnnotationsEnabled();
    }

    public void setEnabled(boolean enabled) {
        // Changes the in-memory setting only; AnnotationSettings.save writes it to preferences.
        AnnotationSettings.getInstance().setAnnotationsEnabled(enabled);
        // The pages draw their graphic annotations again, shown or hidden.
        for (PDFFragment page : ((ReaderActivity) activity).getPdfFragments()) {
            // Pages without an annotation controller have nothing to redraw and are skipped.
            if (page.getAnnotationController() != null) {
                page.getAnnotationController().getEditor().invalidate();
            }
        }
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_ENABLED, isEnabled());
    }

    public void restoreState(Bundle savedInstanceState) {
        // A missing key keeps the current setting.
        setEnabled(savedInstanceState.getBoolean(STATE_ENABLED, isEnabled()));
    }

    public interface Listener {
        void onModeChanged(boolean editing);
    }
}
