/*
 * Keeps the listeners for reader session, sync and document events in a copy-on-write list. Each
 * notify method calls every listener in turn, in the order they were added, on the caller's
 * thread. Only the library-updated, version-loaded and document-error events have notify methods
 * here.
 */
package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.Version;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of reader session, sync and document events.
 */
public class ReaderListeners {
    /**
     * Copy-on-write: a listener may remove itself inside a callback, and the loop still runs over
     * the snapshot it started with.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onSessionExpired();
        void onAnnotationError(ErrorInfo errorInfo);
        void onDocumentChanged(Document doc, Version version);
        void onDocumentError(Document doc, Version version, ErrorInfo errorInfo);
        void onPakSyncStarted(String login);
        void onSyncComplete();
        void onSyncFinished();
        void onReaderError(ErrorInfo errorInfo);
        void onReaderBlockedResult(boolean blockedResult);
        void onMessageReceived(String message);
        void onErrorInfo(ErrorInfo errorInfo);
        void onErrorResult(ErrorInfo errorInfo);
        void onPakSynced(Pak pak, boolean synced);
        void onDeviceBlockedResult(boolean deviceBlocked);
        /**
         * These three events have empty defaults, so implementers may leave them out.
         */
        default void onLibraryUpdated() {}
        default void onMessage(String appMessage, String pakMessage) {}
        default void onVersionLoaded(Document document, Version version) {}
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The library was read or fetched again. */
    public void notifyLibraryUpdated() {
        // Runs on the caller's thread; a listener that throws stops delivery to the listeners
        // after it.
        for (Listener listener : listeners) {
            listener.onLibraryUpdated();
        }
    }

    /** A version's state changed and was read again. */
    public void notifyVersionLoaded(Document document, Version version) {
        for (Listener listener : listeners) {
            listener.onVersionLoaded(document, version);
        }
    }

    /** Loading a document failed; both are null when the whole library failed to load. */
    public void notifyDocumentError(Document document, Version version, ErrorInfo errorInfo) {
        // Listeners must accept a null document and version, which mean the whole library failed
        // to load.
        for (Listener listener : listeners) {
            listener.onDocumentError(document, version, errorInfo);
        }
    }
}
