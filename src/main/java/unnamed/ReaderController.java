/*
 * Tracks, while registered with the library, which versions are downloading, and reports a version
 * once its download ends in the downloaded state. register must come before the downloads to be
 * caught, and unregister stops all events. Every change event passes through versionListener. A
 * downloading version joins the set. A version that leaves the set and is downloaded is reported,
 * as long as the controller is enabled and has a listener. onStart and clear empty the set.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the versions that are downloading while registered; when enabled, tells the listener
 * when one of them has finished, so it can be opened.
 */
public class ReaderController {

    public interface OnVersionReadyListener {
        void onVersionReady(Version version);
    }

    private final Activity activity;
    private final Set<Long> downloading = new HashSet<>();
    private boolean enabled = true;
    private OnVersionReadyListener listener;

    private final VersionEvents.Listener versionListener = new VersionEvents.ListenerAdapter() {
        @Override
        public void onVersionChanged(Document document, Version version) {
            if (version.isDownloading()) {
                downloading.add(version.getVersionId());
            } else if (downloading.remove(version.getVersionId()) && version.isDownloaded()
                    && enabled && listener != null) {
                listener.onVersionReady(version);
            }
        }
    };

    public ReaderController(Activity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(OnVersionReadyListener listener) {
        this.listener = listener;
    }

    /** Nothing is kept across a recreation. */
    public void restoreState(Bundle savedInstanceState) {
    }

    /** Forgets the downloads seen before the screen stopped; new ones are seen as they change. */
    public void onStart() {
        // A download that started while the screen was stopped is not in the set, so its end is
        // not reported.
        downloading.clear();
    }

    public void register() {
        App.getLibrary().addListener(versionListener);
    }

    public void unregister() {
        App.getLibrary().removeListener(versionListener);
    }

    public void clear() {
        downloading.clear();
    }
}
