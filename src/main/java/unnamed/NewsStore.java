/*
 * Keeps the news list in memory, loads it lazily from the database, and hands out copies through
 * NewsCache and NewsStatus. reload replaces the list after a sync and posts one notification round
 * to the main thread. The first addListener starts a one-time background sync through NewsManager,
 * which ends by calling reload. A news id from a push message is kept until showPendingNews opens
 * it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.NewsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The news as the screens see them: a cache of the stored news, who may read them, and the
 * listeners told when they change. The first listener starts a sync with the server.
 */
public class NewsStore {

    public interface NewsStoreListener {
        /** The news changed; error tells that the last sync failed. The result is not used. */
        boolean onNewsStoreChanged(List<News> news, boolean error);
    }

    /** The news read from the store. */
    public class NewsCache {
        public List<News> getNews() {
            return cache();
        }
    }

    /**
     * Counts unread items over a copy of the cache, loading the cache first if needed.
     */
    public class NewsStatus {
        public int getUnreadCount() {
            int count = 0;
            for (News news : cache()) {
                if (!news.isViewed()) count++;
            }
            return count;
        }
    }

    /**
     * Copy-on-write, so listeners can be added or removed, even from inside a callback, while
     * reload's posted task iterates.
     */
    private final List<NewsStoreListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NewsCache newsCache = new NewsCache();
    private final NewsStatus status = new NewsStatus();
    /**
     * Null until first read; cache() fills it from the database.
     */
    private List<News> news;
    /**
     * Set when the first sync starts, even if that sync later fails, and never reset, so only one
     * automatic sync runs per store.
     */
    private boolean synced;
    /** A news item to open when the library shows next; -1 for none. */
    private long pendingNewsId = -1;

    /** The news exist unless the app is set up without them. */
    public boolean isEnabled() {
        return Settings.accessMode != AccessMode.RESTRICTED;
    }

    /** Whether the user may read the news: always in the open modes, else only with a PAK. */
    public boolean hasAccess() {
        switch (Settings.accessMode) {
            case OPEN:
            case PAK_REQUIRED_FOR_READ:
                return true;
            case PAK_REQUIRED_FOR_ACCESS:
                // In this mode, access needs at least one PAK in the library.
                return !App.getLibrary().getPaks().isEmpty();
            default:
                return false;
        }
    }

    public NewsCache getCache() {
        return newsCache;
    }

    public NewsStatus getStatus() {
        return status;
    }

    private synchronized List<News> cache() {
        if (news == null) {
            news = App.getDatabase().getNews();
        }
        // Returns a copy, so callers work outside the lock and cannot change the shared list.
        return new ArrayList<>(news);
    }

    /** Reads the news from the store again and tells the listeners, on the main thread. */
    public void reload(boolean error) {
        // The database read happens outside the lock, so cache() callers are not blocked during
        // it.
        List<News> stored = App.getDatabase().getNews();
        synchronized (this) {
            news = stored;
        }
        // Each listener gets its own copy. The list is read when the task runs, so a later reload
        // is already seen.
        mainHandler.post(() -> {
            for (NewsStoreListener listener : listeners) {
                listener.onNewsStoreChanged(cache(), error);
            }
        });
    }

    public void addListener(NewsStoreListener listener) {
        listeners.add(listener);
        startFirstSync();
    }

    public void removeListener(NewsStoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * synchronized, so two listeners added at the same moment start only one thread.
     */
    private synchronized void startFirstSync() {
        if (synced || !isEnabled()) return;
        synced = true;
        new Thread(() -> App.getNewsManager().sync(), "news-sync").start();
    }

    /** Remembers a news item (from a push message) to be opened on the library screen. */
    public void setPendingNews(long newsId) {
        // Only one id is kept; a later call replaces an earlier one.
        pendingNewsId = newsId;
    }

    public boolean hasPendingNews(Activity activity) {
        return pendingNewsId != -1 && isEnabled();
    }

    /** Opens the pending news item in the news dialog and forgets it. */
    public void showPendingNews(Activity activity) {
        // The id is read before it is reset to -1, so the dialog gets the real item. The activity
        // must be a FragmentActivity, or the cast throws.
        Bundle args = NewsFragment.putNewsId(new Bundle(), pendingNewsId);
        pendingNewsId = -1;
        NewsFragment.newInstance(args, null)
                .show(((FragmentActivity) activity).getSupportFragmentManager(), NewsFragment.TAG);
    }
}
