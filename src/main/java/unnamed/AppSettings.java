package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in shared preferences.
 */
public class AppSettings {
    private static volatile boolean initialized;
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isEnabled() {
        return preferences.getBoolean("enabled", true);
    }
}
