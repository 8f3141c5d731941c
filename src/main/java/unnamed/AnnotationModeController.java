package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;

/**
 * Switches the reader's annotations on and off, and runs the graphic annotation editing bar
 * (GraphicAnnotationsController) as an action mode. The listener hears when editing starts and
 * ends.
 */
public class AnnotationModeController {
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
        // TODO(annotations): start the editing bar for the current page's editor and notify the
        // listener.
    }

    public void stopEditing() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /** Whether annotations are shown on the pages. */
    public boolean isEnabled() {
        return AnnotationSettings.getInstance().isAnnotationsEnabled();
    }

    public void setEnabled(boolean enabled) {
        AnnotationSettings.getInstance().setAnnotationsEnabled(enabled);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_ENABLED, isEnabled());
    }

    public void restoreState(Bundle savedInstanceState) {
        setEnabled(savedInstanceState.getBoolean(STATE_ENABLED, isEnabled()));
    }

    public interface Listener {
        void onModeChanged(boolean editing);
    }
}
