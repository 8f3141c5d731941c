/*
 * Builds every app-wide service once in onCreate and hands them out through static getters that
 * read the single stored instance. Many getters are aliases for the same object: getLibrary and
 * getRepository, for example, return the same Library, so state set through one shows through the
 * other. All static access depends on onCreate having run. Before that the instance is null, and
 * every static getter except getInstance and getAppContext throws NullPointerException. onCreate
 * also schedules an hourly news sync through WorkManager, which uses the configuration this class
 * provides.
 */
package de.welralia.lookup;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.feuertrutz.brandschutzatlas.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import de.welralia.lookup.data.concurrentpaks.ConcurrentReadingManager;
import de.welralia.lookup.service.NewsSyncWorker;
import unnamed.Accounts;
import unnamed.AnnotationGroups;
import unnamed.AnnotationService;
import unnamed.ApiClient;
import unnamed.ClientInfo;
import unnamed.Config;
import unnamed.DataManager;
import unnamed.DownloadManager;
import unnamed.GroupRepository;
import unnamed.Library;
import unnamed.NewsManager;
import unnamed.NewsStore;
import unnamed.PrintApi;
import unnamed.ReaderAccount;
import unnamed.ReaderListeners;
import unnamed.ReaderService;
import unnamed.ReaderSession;
import unnamed.SearchService;
import unnamed.Services;
import unnamed.ShareApi;
import unnamed.ShopManager;
import unnamed.Statistics;
import unnamed.Storage;
import unnamed.Store;
import unnamed.SyncManager;
import unnamed.SyncService;
import unnamed.UpdateManager;
import unnamed.UsageLogger;
import unnamed.AppSettings;
import unnamed.ConnectionProvider;
import unnamed.Database;
import unnamed.Events;
import unnamed.Session;

/**
 * The application: creates the services once and hands them out through static accessors.
 */
public class App extends Application implements Configuration.Provider {
    /**
     * Set in onCreate and never cleared. It is static so the getters can reach the services
     * without being given a Context.
     */
    private static App instance;
    private AppSettings settings;
    private ConnectionProvider connectionProvider;
    /**
     * Created with the object, before onCreate, so it already exists when onCreate sets its token.
     */
    private final Session session = new Session();
    private final Events events = new Events();
    /**
     * These fields are assigned only in onCreate and never replaced, so each getter returns the
     * same object for the life of the process.
     */
    private Accounts accounts;
    private ReaderAccount readerAccount;
    private ReaderSession readerSession;
    private ReaderService readerService;
    private ReaderListeners readerListeners;
    private Library library;
    private DataManager dataManager;
    private SyncManager syncManager;
    private DownloadManager downloadManager;
    private NewsStore newsStore;
    private NewsManager newsManager;
    private Services services;
    private SyncService syncService;
    private UpdateManager updateManager;
    private Statistics statistics;
    private Storage storage;
    private ClientInfo clientInfo;
    private Store store;
    private ShopManager shopManager;
    private PrintApi printApi;
    private ApiClient apiClient;
    private AnnotationService annotationService;
    private GroupRepository groupRepository;
    private AnnotationGroups annotationGroups;
    private Config config;
    private SearchService searchService;
    private ConcurrentReadingManager concurrentReadingManager;
    private UsageLogger usageLogger;
    private ShareApi shareApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored before any service is built, so a constructor that calls a static
        // getter already finds it. A service created later in this list is still null at that
        // point, though.
        instance = this;
        settings = new AppSettings(this);
        // The session gets its device token before any other service is built.
        session.setToken(unnamed.DeviceUtils.getToken());
        // An H2 JDBC URL for a database named "store" in the app's private files directory. H2
        // adds its own file extension on disk.
        connectionProvider = new ConnectionProvider("jdbc:h2:" + new File(getFilesDir(), "store").getAbsolutePath());
        // Every service is built without arguments, so the order below matters only for
        // constructors that reach earlier services through the static getters.
        accounts = new Accounts();
        readerAccount = new ReaderAccount();
        readerSession = new ReaderSession();
        readerService = new ReaderService();
        readerListeners = new ReaderListeners();
        library = new Library();
        dataManager = new DataManager();
        syncManager = new SyncManager();
        downloadManager = new DownloadManager();
        newsStore = new NewsStore();
        newsManager = new NewsManager();
        services = new Services();
        syncService = new SyncService();
        updateManager = new UpdateManager();
        statistics = new Statistics();
        storage = new Storage();
        clientInfo = new ClientInfo();
        store = new Store();
        shopManager = new ShopManager();
        printApi = new PrintApi();
        apiClient = new ApiClient();
        annotationService = new AnnotationService();
        groupRepository = new GroupRepository();
        annotationGroups = new AnnotationGroups();
        config = new Config();
        searchService = new SearchService();
        concurrentReadingManager = new ConcurrentReadingManager();
        usageLogger = new UsageLogger();
        shareApi = new ShareApi();
        // KEEP leaves an already queued "news-sync" request in place, so running onCreate at each
        // start does not reset the hourly schedule. One hour is above WorkManager's 15-minute
        // minimum interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("news-sync", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(NewsSyncWorker.class, 1, TimeUnit.HOURS).build());
    }

    /** WorkManager starts on first use with this configuration (the manifest has no initializer). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings, so workers are created by the default factory. NewsSyncWorker
        // therefore needs the standard (Context, WorkerParameters) constructor.
        return new Configuration.Builder().build();
    }

    /**
     * Null until onCreate runs.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * The same object as getInstance, typed as Context. It is the application context, so it
     * outlives every activity.
     */
    public static Context getAppContext() {
        return instance;
    }

    public static AppSettings getSettings() {
        return instance.settings;
    }

    /**
     * This getter and the default getters below read string resources on each call, so they follow
     * the current resource configuration and need onCreate to have run.
     */
    public static String getDefaultServer() {
        return instance.getString(R.string.default_server);
    }

    public static String getDefaultBid() {
        return instance.getString(R.string.default_bid);
    }

    public static String getDefaultIfv() {
        return instance.getString(R.string.default_ifv);
    }

    public static String getDefaultOauthUrl() {
        return instance.getString(R.string.default_oauth_url);
    }

    public static String getDefaultOauthKey() {
        return instance.getString(R.string.default_oauth_key);
    }

    public static String getDefaultEndpoint() {
        return instance.getString(R.string.default_endpoint);
    }

    /** Off: the app goes back to its defaults, dropping the server override. */
    public static void setDeveloperOverrides(boolean enabled) {
        // Turning overrides on does nothing here; only turning them off acts, by clearing the
        // server override to null.
        if (!enabled) {
            getSettings().setServerOverride(null);
        }
    }

    /** Whether the device has a network connection now; keeps Settings.connectionType up to date. */
    public static boolean isOnline() {
        // Looks up ConnectivityManager on each call. Reading the active network needs the
        // ACCESS_NETWORK_STATE permission.
        android.net.ConnectivityManager manager =
                (android.net.ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        boolean online = info != null && info.isConnected();
        // Writes the shared static Settings.connectionType as a side effect. Any connected type
        // other than mobile, such as ethernet, is recorded as WIFI.
        unnamed.Settings.connectionType = !online ? unnamed.ConnectionType.NONE
                : info.getType() == android.net.ConnectivityManager.TYPE_MOBILE ? unnamed.ConnectionType.MOBILE
                : unnamed.ConnectionType.WIFI;
        return online;
    }

    /** "Android Tablet" on a screen whose shorter side is at least 600 dp, else "Android Phone". */
    public static String getDeviceFamily() {
        // Only these two strings are ever returned.
        return unnamed.KeyboardUtils.isTablet(instance) ? "Android Tablet" : "Android Phone";
    }

    /** The app's id, its package name; RABRS login returns to "lookup://" + this id. */
    public static String getAppId() {
        // getPackageName returns the installed package's name, which can differ from the Java
        // package of this class.
        return instance.getPackageName();
    }

    /**
     * Holds the H2 URL built in onCreate.
     */
    public static ConnectionProvider getConnectionProvider() {
        return instance.connectionProvider;
    }

    public static Database getDatabase() {
        // Asks the connection provider on every call instead of caching the database API here.
        return instance.connectionProvider.getApi();
    }

    /**
     * The session field is final, so it is available as soon as the instance exists, even before
     * onCreate finishes.
     */
    public static Session getSession() {
        return instance.session;
    }

    /**
     * An instance method, unlike the other getters, so callers reach it through
     * App.getInstance().getEvents().
     */
    public Events getEvents() {
        return events;
    }

    public static Accounts getAccounts() {
        return instance.accounts;
    }

    /**
     * getAccountService, getAccountsManager, getAccountManager and getAccountStore all return the
     * same Accounts object as getAccounts.
     */
    public static Accounts getAccountService() {
        return instance.accounts;
    }

    public static Accounts getAccountsManager() {
        return instance.accounts;
    }

    public static Accounts getAccountManager() {
        return instance.accounts;
    }

    public static Accounts getAccountStore() {
        return instance.accounts;
    }

    public static ReaderAccount getReaderAccount() {
        return instance.readerAccount;
    }

    /**
     * An alias that returns the same ReaderAccount as getReaderAccount.
     */
    public static ReaderAccount getCredentials() {
        return instance.readerAccount;
    }

    public static ReaderSession getReaderSession() {
        return instance.readerSession;
    }

    public static ReaderService getReaderService() {
        return instance.readerService;
    }

    public static ReaderListeners getReaderListeners() {
        return instance.readerListeners;
    }

    public static Library getLibrary() {
        return instance.library;
    }

    /**
     * This getter and the next four return the same Library as getLibrary, so state or listeners
     * added through any of them are shared.
     */
    public static Library getDocumentRepository() {
        return instance.library;
    }

    public static Library getChangeNotifier() {
        return instance.library;
    }

    public static Library getLocalLibrary() {
        return instance.library;
    }

    public static Library getVersionManager() {
        return instance.library;
    }

    public static Library getRepository() {
        return instance.library;
    }

    public static DataManager getDataManager() {
        return instance.dataManager;
    }

    /**
     * This getter and getContentManager are aliases that return the same DataManager as
     * getDataManager.
     */
    public static DataManager getDocumentStore() {
        return instance.dataManager;
    }

    public static DataManager getContentManager() {
        return instance.dataManager;
    }

    public static SyncManager getSyncManager() {
        return instance.syncManager;
    }

    /**
     * Returns the SyncManager, the same object as getSyncManager.
     */
    public static SyncManager getLibraryManager() {
        return instance.syncManager;
    }

    public static DownloadManager getDownloadManager() {
        return instance.downloadManager;
    }

    /**
     * Returns the DownloadManager, the same object as getDownloadManager.
     */
    public static DownloadManager getTasks() {
        return instance.downloadManager;
    }

    public static NewsStore getNewsStore() {
        return instance.newsStore;
    }

    public static NewsManager getNewsManager() {
        return instance.newsManager;
    }

    public static Services getServices() {
        return instance.services;
    }

    /**
     * SyncService is a separate object from SyncManager; the two getters are not aliases.
     */
    public static SyncService getSyncService() {
        return instance.syncService;
    }

    public static UpdateManager getUpdateManager() {
        return instance.updateManager;
    }

    public static Statistics getStatistics() {
        return instance.statistics;
    }

    public static Storage getStorage() {
        return instance.storage;
    }

    public static ClientInfo getClientInfo() {
        return instance.clientInfo;
    }

    public static Store getStore() {
        return instance.store;
    }

    /**
     * Returns the ShopManager, which is a different object from the Store that getStore returns.
     */
    public static ShopManager getShop() {
        return instance.shopManager;
    }

    public static PrintApi getPrintApi() {
        return instance.printApi;
    }

    public static ApiClient getApiClient() {
        return instance.apiClient;
    }

    public static AnnotationService getAnnotationService() {
        return instance.annotationService;
    }

    public static GroupRepository getGroupRepository() {
        return instance.groupRepository;
    }

    public static AnnotationGroups getAnnotationGroups() {
        return instance.annotationGroups;
    }

    /**
     * Returns the AnnotationGroups object, the same one as getAnnotationGroups.
     */
    public static AnnotationGroups getSubscriptionHandler() {
        return instance.annotationGroups;
    }

    public static Config getConfig() {
        return instance.config;
    }

    /**
     * An alias that returns the same Config as getConfig.
     */
    public static Config getFeatures() {
        return instance.config;
    }

    public static SearchService getSearchService() {
        return instance.searchService;
    }

    public static ConcurrentReadingManager getConcurrentReadingManager() {
        return instance.concurrentReadingManager;
    }

    public static UsageLogger getUsageLogger() {
        return instance.usageLogger;
    }

    /**
     * ShareApi is the last service onCreate creates, so it is still null to any constructor that
     * runs before it.
     */
    public static ShareApi getShareApi() {
        return instance.shareApi;
    }
}
