/*
 * Content observer that reports every change notification to its CacheOwner by calling
 * onContentChanged, delivered through the Handler passed in.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

final class ChangeObserver extends ContentObserver {
    final CacheOwner owner;

    ChangeObserver(CacheOwner cacheOwner, Handler handler) {
        super(handler);
        this.owner = cacheOwner;
    }

    @Override
    public final void onChange(boolean selfChange) {
        owner.onContentChanged();
    }
}
