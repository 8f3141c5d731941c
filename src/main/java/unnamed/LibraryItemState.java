/*
 * Keeps a set of version ids marked on the desk. reload fills it from every version the library
 * holds. Between resume and pause, a version listener adds or drops each changed version according
 * to its on-desk flag. resume and pause must be paired, since the listener is registered with the
 * app-wide library.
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
 * Which versions of the library are marked (on the desk). While resumed it follows the library's
 * version changes.
 */
public class LibraryItemState {
    private static final String STATE_EDITABLE = "LIBRARY_ITEM_STATE_EDITABLE";

    public interface Listener {
        void onOpenVersion(Version version);
    }

    private final Activity activity;
    /**
     * Version ids; as a set, marking an already marked id changes nothing.
     */
    private final Set<Long> marked = new HashSet<>();
    private boolean editable;
    private Listener listener;

    /**
     * Kept in a field so pause removes the same instance that resume added.
     */
    private final VersionEvents.Listener versionListener = new VersionEvents.ListenerAdapter() {
        @Override
        public void onVersionChanged(Document document, Version version) {
            if (version.isOnDesk()) {
                marked.add(version.getVersionId());
            } else {
                marked.remove(version.getVersionId());
            }
        }
    };

    public LibraryItemState(Activity activity) {
        this.activity = activity;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reads the marks from the library again. */
    public void reload() {
        // Cleared first, so versions gone from the library lose their mark.
        marked.clear();
        for (Version version : App.getLibrary().getVersions()) {
            marked.add(version.getVersionId());
        }
    }

    public void update() {
        reload();
    }

    public boolean isMarked(long versionId) {
        return marked.contains(versionId);
    }

    public void resume() {
        App.getLibrary().addListener(versionListener);
        // Reloads after registering, so changes made while paused are caught up.
        reload();
    }

    public void pause() {
        App.getLibrary().removeListener(versionListener);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_EDITABLE, editable);
    }

    public void restoreState(Bundle savedInstanceState) {
        // Keeps the current value when the key is missing.
        editable = savedInstanceState.getBoolean(STATE_EDITABLE, editable);
    }
}
