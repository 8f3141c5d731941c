/*
 * load goes through show, which serves a cached bitmap at once or clears the view and decodes on a
 * two-thread pool, caching the result. A pending map from each view to its latest URI lets the
 * main thread drop results for views that were rebound meanwhile. display and loadBitmap skip both
 * the cache and the pending map: display reports to a listener, and loadBitmap decodes on the
 * caller's thread. All paths share decode.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import de.welralia.lookup.App;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images (covers) from the server or from file or content URIs off the main thread into
 * image views, with a small memory cache. A view that is bound to another URI meanwhile keeps the newer image.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a view that is no longer used be collected without being removed by hand;
     * every access is synchronized on the map itself.
     */
    private final Map<ImageView, String> pending = new WeakHashMap<>();
    /**
     * The cache is capped at 8 MiB of bitmap bytes. sizeOf makes each entry count its
     * getByteCount, so a 100 by 100 ARGB_8888 bitmap counts 40,000 bytes, and the least recently
     * used entries are evicted past the cap.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public static void load(String uri, ImageView imageView) {
        INSTANCE.show(uri, imageView);
    }

    /** Loads the image into the view off the main thread and tells the listener how it ends. */
    public static void display(String uri, ImageView imageView, ImageLoadingListener listener) {
        listener.onLoadingStarted(uri, imageView);
        // Every call decodes anew; the bitmap is set and the listener told on the main thread.
        INSTANCE.executor.execute(() -> {
            Bitmap bitmap = decode(uri);
            INSTANCE.mainHandler.post(() -> {
                if (bitmap == null) {
                    listener.onLoadingFailed(uri, imageView, new FailReason(null));
                    return;
                }
                imageView.setImageBitmap(bitmap);
                listener.onLoadingComplete(uri, imageView, bitmap);
            });
        });
    }

    /**
     * Loads the image on the calling thread; null when it can't be read, whatever the document
     * type, which leaves the view empty.
     */
    public static Bitmap loadBitmap(String uri, int documentType) {
        return decode(uri);
    }

    private void show(String uri, ImageView imageView) {
        if (uri == null) {
            synchronized (pending) {
                // Dropping the entry makes any load still running for this view discard its
                // result.
                pending.remove(imageView);
            }
            imageView.setImageDrawable(null);
            return;
        }
        Bitmap cached = cache.get(uri);
        synchronized (pending) {
            // The URI is recorded even on a cache hit, so an older load still in flight for this
            // view finds a different URI and is dropped.
            pending.put(imageView, uri);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The view is cleared so it doesn't show a previous image while decoding.
        imageView.setImageDrawable(null);
        executor.execute(() -> {
            Bitmap bitmap = decode(uri);
            if (bitmap != null) {
                // The bitmap is cached even if the view has moved on, so a later request for this
                // URI is served at once.
                cache.put(uri, bitmap);
            }
            mainHandler.post(() -> {
                synchronized (pending) {
                    // Only the view's latest request may set its image; a failed decode sets null,
                    // leaving the view empty.
                    if (!uri.equals(pending.get(imageView))) return;
                    pending.remove(imageView);
                }
                imageView.setImageBitmap(bitmap);
            });
        });
    }

    /** The decoded image, or null when it can't be read. */
    private static Bitmap decode(String uri) {
        // URIs starting with http, which includes https, are opened as URLs; others, such as file
        // and content URIs, go through the ContentResolver. Any exception, or decodeStream
        // returning null for unreadable data, yields null.
        try (InputStream in = uri.startsWith("http")
                ? new java.net.URL(uri).openStream()
                : App.getAppContext().getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
