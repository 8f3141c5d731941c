package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Handles the data URI that the library screen was started with.
 */
public class IntentHandler {
    private final Activity activity;

    public IntentHandler(Activity activity) {
        this.activity = activity;
    }

    public void handle(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        // TODO(annotations): hand an annotation-group link to App.getAnnotationGroups(), which
        // prompts through its listener.
    }
}
