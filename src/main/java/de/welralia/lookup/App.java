package de.welralia.lookup;

import android.app.Application;
import android.content.Context;

import unnamed.AppSettings;

/**
 * The application: creates the services once and hands them out through static accessors.
 */
public class App extends Application {
    private static App instance;
    private AppSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static AppSettings getSettings() {
        return instance.settings;
    }
}
