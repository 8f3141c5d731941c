/*
 * start runs NewsManager.sync on a new thread. It then calls onSyncFinished on that same thread,
 * unless stop was called in the meantime.
 */
package unnamed;

import android.content.Context;

/**
 * Runs a news sync on its own thread and tells the callback when it has ended.
 */
public class NewsSyncer {

    public interface Callback {
        Context getContext();

        void onSyncFinished();
    }

    private final NewsManager newsManager;
    private final Callback callback;
    /**
     * volatile, so the sync thread sees a stop made on another thread.
     */
    private volatile boolean stopped;

    public NewsSyncer(NewsManager newsManager, Callback callback) {
        this.newsManager = newsManager;
        this.callback = callback;
    }

    public void start() {
        // Cleared, so the same syncer can be started again after a stop.
        stopped = false;
        new Thread(() -> {
            newsManager.sync();
            if (!stopped) {
                callback.onSyncFinished();
            }
        }, "news-syncer").start();
    }

    /** The callback is not told of a sync that ends after this. */
    public void stop() {
        stopped = true;
    }
}
