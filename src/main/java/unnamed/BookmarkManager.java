package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.softproduct.mylbw.model.Version;

/**
 * The reader's bookmark bar: the bookmarks of the current version, to set, remove and jump to. A
 * bookmark in another version of the document switches the reader to that version.
 */
public class BookmarkManager {
    private final Activity activity;
    private boolean enabled;
    private boolean visible;
    private long versionId = -1;
    private VersionChangeListener versionChangeListener;

    public BookmarkManager(Activity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        // TODO(bookmarks): show or hide the bookmark bar.
        this.visible = visible;
    }

    public void setVersionId(long versionId) {
        // TODO(bookmarks): load the version's bookmarks.
        this.versionId = versionId;
    }

    public void setVersionChangeListener(VersionChangeListener listener) {
        this.versionChangeListener = listener;
    }

    public void start() {
        // TODO(bookmarks): listen for bookmark changes.
    }

    public void stop() {
        // TODO(bookmarks): stop listening for bookmark changes.
    }

    public void saveState(Bundle outState) {
        // TODO(bookmarks): save the bar's state.
    }

    public void restoreState(Bundle savedInstanceState) {
        // TODO(bookmarks): restore the bar's state.
    }

    public interface VersionChangeListener {
        void onVersionChanged(Version newVersion);
    }
}
