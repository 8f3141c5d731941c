package de.welralia.lookup;

import android.app.Application;
import android.content.Context;

import com.feuertrutz.brandschutzatlas.R;

import java.io.File;

import unnamed.AppSettings;
import unnamed.ConnectionProvider;
import unnamed.Database;
import unnamed.Events;
import unnamed.Session;

/**
 * The application: creates the services once and hands them out through static accessors.
 */
public class App extends Application {
    private static App instance;
    private AppSettings settings;
    private ConnectionProvider connectionProvider;
    private final Session session = new Session();
    private final Events events = new Events();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
        connectionProvider = new ConnectionProvider("jdbc:h2:" + new File(getFilesDir(), "store").getAbsolutePath());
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

    public static String getDefaultServer() {
        return instance.getString(R.string.default_server);
    }

    public static ConnectionProvider getConnectionProvider() {
        return instance.connectionProvider;
    }

    public static Database getDatabase() {
        return instance.connectionProvider.getApi();
    }

    public static Session getSession() {
        return instance.session;
    }

    public Events getEvents() {
        return events;
    }
}
