/*
 * A lazily created singleton that reads the enabled flag once, defaulting to true, and then serves
 * it from memory. Changes stay in memory until save writes them back to the same preferences file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import de.welralia.lookup.App;

/**
 * Whether the reader shows annotations; kept in the app's preferences.
 */
public class AnnotationSettings {
    private static final String PREFERENCES = "annotation_settings";
    private static final String KEY_ENABLED = "annotations_enabled";
    private static AnnotationSettings instance;
    private boolean annotationsEnabled;

    private AnnotationSettings(SharedPreferences preferences) {
        annotationsEnabled = preferences.getBoolean(KEY_ENABLED, true);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AnnotationSettings getInstance() {
        if (instance == null) {
            instance = new AnnotationSettings(preferences(App.getAppContext()));
        }
        return instance;
    }

    public boolean isAnnotationsEnabled() {
        return annotationsEnabled;
    }

    public void setAnnotationsEnabled(boolean enabled) {
        annotationsEnabled = enabled;
    }

    public void save(Context context) {
        // Any context of the app opens the same private file by name, so this writes where
        // getInstance read.
        preferences(context).edit().putBoolean(KEY_ENABLED, annotationsEnabled).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
