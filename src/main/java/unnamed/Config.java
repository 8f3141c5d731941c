/*
 * Stores each feature switch as a boolean in the app's shared preferences, under a key built from
 * the feature's name.
 */
package unnamed;

import de.welralia.lookup.App;

/**
 * The app's switchable features.
 */
public class Config {

    /** A feature is off until it is enabled; the choice is kept in the app's settings. */
    public boolean isFeatureEnabled(Feature feature) {
        return App.getSettings().getPreferences().getBoolean(key(feature), false);
    }

    public void enable(Feature feature) {
        App.getSettings().getPreferences().edit().putBoolean(key(feature), true).apply();
    }

    public void disable(Feature feature) {
        App.getSettings().getPreferences().edit().putBoolean(key(feature), false).apply();
    }

    private static String key(Feature feature) {
        // A feature named X is stored under feature_X; a renamed feature reads as a new one that
        // is disabled.
        return "feature_" + feature.name();
    }
}
