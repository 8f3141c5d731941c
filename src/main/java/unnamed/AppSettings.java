/*
 * Reads connection settings from the default shared preferences in layers: an explicit override
 * (for the server URL only), then the developer settings' value when its use-default flag is
 * false, then the app's built-in default. Constructing an instance sets a volatile static flag, so
 * every thread sees that settings exist. Writes use apply, so they are saved asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.welralia.lookup.App;

/**
 * The app's own settings, kept in the default shared preferences, where the developer settings
 * screen keeps its values too.
 */
public class AppSettings {
    private static volatile boolean initialized;
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * The server's base URL: the override, else the developer settings' server, else the app's
     * default.
     */
    public String getServerUrl() {
        // A stored override wins even over the developer settings; without one, the lookup falls
        // through to getDeveloperValue.
        return preferences.getString("server_override", getDeveloperValue("dev_server", App.getDefaultServer()));
    }

    public String getBid() {
        return getDeveloperValue("dev_bid", App.getDefaultBid());
    }

    public String getIfv() {
        return getDeveloperValue("dev_ifv", App.getDefaultIfv());
    }

    public String getOauthUrl() {
        return getDeveloperValue("dev_oauth_url", App.getDefaultOauthUrl());
    }

    public String getOauthKey() {
        return getDeveloperValue("dev_oauth_key", App.getDefaultOauthKey());
    }

    /** The developer settings' value of the key while its "use default" box is off, else the default. */
    private String getDeveloperValue(String key, String defaultValue) {
        // The use-default flag defaults to true, so a fresh install returns defaultValue; with
        // dev_server_use_default set to false and dev_server stored, the stored server is returned
        // instead.
        return preferences.getBoolean(key + "_use_default", true) ? defaultValue : preferences.getString(key, defaultValue);
    }

    public void setServerOverride(String url) {
        // SharedPreferences treats a null string as a removal, so passing null brings back the
        // fallback chain.
        preferences.edit().putString("server_override", url).apply();
    }

    public boolean isEnabled() {
        // True until false is stored under "enabled".
        return preferences.getBoolean("enabled", true);
    }
}
