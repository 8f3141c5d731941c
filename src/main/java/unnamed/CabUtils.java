/*
 * Renames the platform's action mode close button, which it finds by resource name inside the
 * window's decor view.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Helpers for the contextual action bar (action mode).
 */
public class CabUtils {

    /**
     * Names the action mode's close button. The button exists only once the action mode is shown,
     * so this runs after the next layout.
     */
    public static void setDoneButtonText(Activity activity, int text) {
        View decor = activity.getWindow().getDecorView();
        decor.post(() -> {
            // The id is looked up by name among the platform's resources; 0 means the name is
            // unknown, and then nothing changes.
            int id = activity.getResources().getIdentifier("action_mode_close_button", "id", "android");
            View button = id == 0 ? null : decor.findViewById(id);
            // A text button shows the label itself; any other view, such as an image button, gets
            // the label as its content description.
            if (button instanceof TextView) {
                ((TextView) button).setText(text);
            } else if (button != null) {
                button.setContentDescription(activity.getString(text));
            }
        });
    }
}
