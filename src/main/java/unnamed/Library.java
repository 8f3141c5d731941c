/*
 * Keeps volatile in-memory lists of the stored documents and versions, both replaced as a whole
 * rather than changed in place, so screens can read them from any thread. Loads run on one daemon
 * thread: they re-read the store, fetch the catalog with LibraryCatalogRequest when needed and
 * re-read the store on success. They then post state changes, errors, library-updated events and
 * the optional task to the main thread. Version changes re-read a single row and tell both the
 * VersionEvents listeners and the reader listeners. Annotation contents and PAKs are passed
 * straight to the store.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.receiver.DesktopAppWidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library: the documents and versions of the catalog, fetched from the server into the store,
 * and a copy of them in memory for the screens. Server calls and store reads run on a background
 * thread; results and events are delivered on the main thread.
 */
public class Library {
    /**
     * A daemon thread doesn't keep the process alive, and a single thread keeps loads and
     * refreshes in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "library");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<VersionEvents.Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Both lists are ordered by id as read from the store; the getters copy, filter or search
     * them, so callers never hold the field's list itself.
     */
    private volatile List<Document> documents = Collections.emptyList();
    private volatile List<Version> versions = Collections.emptyList();
    /**
     * Set when the catalog's fetch starts in this run; later loads, also those made while it runs
     * or after it failed, only read the store, so a start fetches once.
     */
    private volatile boolean fetched;

    /** Reads the stored library at once, so that the widget lists the desk before any load. */
    public Library() {
        readStore();
    }

    /** Loads the library, then runs the task (which may be null). */
    public void load(PendingIntentTask task) {
        reload(false, task);
    }

    /**
     * Shows what is stored, then fetches the catalog from the server unless a fetch started in this
     * run already and the reload is not forced; then runs the task (which may be null). A failed
     * fetch is reported to the reader listeners as a document error; the stored library stays.
     */
    public void reload(boolean forced, PendingIntentTask task) {
        // Example: the first load sees fetched false and fetches; a second load in the same run
        // only reads the store; reload(true, task) fetches again.
        boolean fetch = forced || !fetched;
        LibraryUpdateState updateState = App.getServices().getLibraryUpdateState();
        if (fetch) {
            // fetched is set on the caller's thread before the work is queued, so a second load
            // made right away already sees it and starts no second fetch.
            fetched = true;
            updateState.setState(LibraryUpdateState.Status.STARTED);
            App.getSyncService().getStatus().setState(ServiceStatus.State.STARTED);
            DesktopAppWidgetProvider.update(App.getAppContext());
        }
        executor.execute(() -> {
            // The store is read before fetching, so the screens get the stored library right away
            // through the notification posted next.
            readStore();
            ErrorInfo error = null;
            if (fetch) {
                mainHandler.post(this::notifyLibraryUpdated);
                LibraryCatalogRequest request = new LibraryCatalogRequest(App.getConnectionProvider());
                // execute runs the request on this background thread, and the code reads getError
                // right after it, treating null as success.
                request.execute();
                error = request.getError();
                if (error == null) {
                    readStore();
                }
            }
            // A final copy of error is needed for the lambda, since error is reassigned above.
            ErrorInfo result = error;
            mainHandler.post(() -> {
                if (fetch) {
                    // The update state and service status are reset only by a load that set them,
                    // so a store-only load leaves a running fetch's state alone.
                    updateState.setState(LibraryUpdateState.Status.FINISHED);
                    App.getSyncService().getStatus().setState(ServiceStatus.State.STOPPED);
                    DesktopAppWidgetProvider.update(App.getAppContext());
                }
                if (result != null) {
                    App.getReaderListeners().notifyDocumentError(null, null, result);
                }
                notifyLibraryUpdated();
                // The task runs last, after the listeners have seen the library, whether or not
                // the fetch failed.
                if (task != null) {
                    task.execute();
                }
            });
        });
    }

    /** Reads the library from the store again and tells the listeners. */
    public void refresh() {
        executor.execute(() -> {
            readStore();
            mainHandler.post(this::notifyLibraryUpdated);
        });
    }

    private void readStore() {
        Database database = App.getDatabase();
        documents = database.query(Document.class, "TRUE ORDER BY document_id");
        versions = database.query(Version.class, "TRUE ORDER BY version_id");
    }

    private void notifyLibraryUpdated() {
        App.getReaderListeners().notifyLibraryUpdated();
    }

    /** The documents of the library, in catalog order. */
    public List<Document> getDocuments() {
        // A copy, so a caller's sort or edit doesn't touch the shared list; the order is by
        // document_id, as queried.
        return new ArrayList<>(documents);
    }

    /**
     * A linear search of the in-memory list; null when no document has the id.
     */
    public Document getDocument(long documentId) {
        for (Document document : documents) {
            if (document.getDocumentId() == documentId) return document;
        }
        return null;
    }

    public Document getDocument(LibraryItem item) {
        return getDocument(item.getDocumentId());
    }

    public Version getVersion(long versionId) {
        for (Version version : versions) {
            if (version.getVersionId() == versionId) return version;
        }
        return null;
    }

    /** The versions on the desk, for the home-screen widget. */
    public List<Version> getVersions() {
        List<Version> desk = new ArrayList<>();
        for (Version version : versions) {
            if (version.isOnDesk() && version.isDownloaded()) desk.add(version);
        }
        return desk;
    }

    /** The versions of a document item, oldest first; a version item has just its own. */
    public List<Version> getVersions(LibraryItem item) {
        List<Version> result = new ArrayList<>();
        for (Version version : versions) {
            // A VERSION item matches only its own version id; any other item type takes every
            // version of its document, in version_id order.
            if (item.getType() == LibraryItem.Type.VERSION
                    ? version.getVersionId() == item.getItemId()
                    : version.getDocumentId() == item.getDocumentId()) {
                result.add(version);
            }
        }
        return result;
    }

    /**
     * The newest downloaded version of the item that may be read: an owned one, or with
     * withTrial a trial one too. Null when there is none.
     */
    public Version findOpenableVersion(LibraryItem item, boolean withTrial) {
        Version found = null;
        for (Version version : getVersions(item)) {
            // Example: with downloaded versions 3 (owned) and 5 (trial only), the result is 3
            // without trial and 5 with trial, because the highest id wins among the allowed ones.
            if (version.isDownloaded() && (version.isOwner() || (withTrial && version.isTrialReading()))
                    && (found == null || version.getVersionId() > found.getVersionId())) {
                found = version;
            }
        }
        return found;
    }

    public Version findReadableVersion(LibraryItem item, boolean withTrial) {
        return findOpenableVersion(item, withTrial);
    }

    /**
     * Reads one version from the store again, after its local state changed, and tells the
     * listeners.
     */
    public void updateVersion(long versionId) {
        // This store query runs on the caller's thread, not the library thread; a version that is
        // no longer stored is ignored.
        List<Version> stored = App.getDatabase().query(Version.class, "version_id = ?", versionId);
        if (stored.isEmpty()) return;
        Version version = stored.get(0);
        // The list is copied, patched and swapped in as a whole, so readers iterating the old list
        // are not disturbed; a version not yet in memory is not added.
        List<Version> updated = new ArrayList<>(versions);
        for (int i = 0; i < updated.size(); i++) {
            if (updated.get(i).getVersionId() == versionId) updated.set(i, version);
        }
        versions = updated;
        // The document comes from the in-memory list and is null if it isn't there.
        Document document = getDocument(version.getDocumentId());
        // Both kinds of listener are told on the main thread, the VersionEvents listeners first.
        mainHandler.post(() -> {
            for (VersionEvents.Listener listener : listeners) {
                listener.onVersionChanged(document, version);
            }
            App.getReaderListeners().notifyVersionLoaded(document, version);
        });
    }

    public void notifyVersionChanged(long versionId) {
        updateVersion(versionId);
    }

    /** The activated PAKs, in a new list on each call, which callers may sort. */
    public List<Pak> getPaks() {
        return App.getDatabase().query(Pak.class, "TRUE");
    }

    /** The activated PAKs that are bound to the reader. */
    public List<Pak> getBoundPaks() {
        List<Pak> bound = new ArrayList<>();
        for (Pak pak : getPaks()) {
            if (pak.isReader()) {
                bound.add(pak);
            }
        }
        return bound;
    }

    public void addListener(VersionEvents.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(VersionEvents.Listener listener) {
        listeners.remove(listener);
    }

    /** The versions downloaded to the device. */
    public List<Version> getOfflineVersions() {
        List<Version> offline = new ArrayList<>();
        for (Version version : versions) {
            if (version.isDownloaded()) offline.add(version);
        }
        return offline;
    }

    /** The contents (notes) of an annotation or bookmark. */
    public List<AnnotationContent> findAnnotationContents(String annotationUuid) {
        return AnnotationStore.findContents(annotationUuid);
    }

    public void insertAnnotationContent(AnnotationContent content) {
        AnnotationStore.insertContent(content);
    }

    public void updateAnnotationContent(AnnotationContent content) {
        AnnotationStore.updateContent(content);
    }
}
