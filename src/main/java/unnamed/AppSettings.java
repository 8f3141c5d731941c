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

    /** The server's base URL: the developer settings' override, else the app's default. */
    public String getServerUrl() {
        return preferences.getString("server_override", de.welralia.lookup.App.getDefaultServer());
    }

    public void setServerOverride(String url) {
        preferences.edit().putString("server_override", url).apply();
    }

    public boolean isEnabled() {
        return preferences.getBoolean("enabled", true);
    }
}
