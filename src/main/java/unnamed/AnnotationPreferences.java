/*
 * Reads and writes the annotation list's mode and filter as ints in the app's shared preferences;
 * each write is applied asynchronously.
 */
package unnamed;

import android.content.SharedPreferences;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.AnnotationsFragment.AnnotationFilter;

/**
 * How the annotation list was last shown: its mode (101 list, 102 tree) and its filter.
 */
public class AnnotationPreferences {
    private static final String KEY_MODE = "annotations_mode";
    private static final String KEY_FILTER = "annotations_filter";

    public static int getMode(int defaultMode) {
        return preferences().getInt(KEY_MODE, defaultMode);
    }

    public static void setMode(int mode) {
        preferences().edit().putInt(KEY_MODE, mode).apply();
    }

    public static AnnotationFilter getFilter() {
        // The filter is stored by its code. With none stored, the default filter's code is read
        // back through fromCode.
        return AnnotationFilter.fromCode(preferences().getInt(KEY_FILTER, AnnotationFilter.getDefault().code));
    }

    public static void setFilter(AnnotationFilter filter) {
        preferences().edit().putInt(KEY_FILTER, filter.code).apply();
    }

    private static SharedPreferences preferences() {
        // The same preferences also hold AnnotationService's selected group key.
        return App.getSettings().getPreferences();
    }
}
