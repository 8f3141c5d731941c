package unnamed;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Changes the local state of versions (desk, downloads) and syncs it with the server.
 */
public class SyncManager {

    /** Hears how a sync ends; SyncCallback is its no-op adapter. */
    public interface Listener {
        default void onSyncCompleted() {
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Puts the version on the desk, and tells the library's listeners. */
    public void markVersion(long versionId) {
        setOnDesk(versionId, true);
    }

    public void unmarkVersion(long versionId) {
        setOnDesk(versionId, false);
    }

    public void putOnDesk(long versionId) {
        markVersion(versionId);
    }

    public void addToDesk(long versionId) {
        markVersion(versionId);
    }

    public void removeFromDesk(long versionId) {
        unmarkVersion(versionId);
    }

    private void setOnDesk(long versionId, boolean onDesk) {
        Database api = App.getDatabase();
        List<Version> stored = api.query(Version.class, "version_id = ?", versionId);
        if (stored.isEmpty()) return;
        Version version = stored.get(0);
        version.setOnDesk(onDesk);
        api.saveFields(version, "is_on_desk");
        App.getLibrary().updateVersion(versionId);
    }

    public void startDownload(long versionId) {
        // TODO(reader): download the version's content (files/version-<id>.pdf) and mark it
        // downloaded, with the task's state and progress.
    }

    public void download(long versionId) {
        startDownload(versionId);
    }

    public void resumeDownload(long versionId) {
        startDownload(versionId);
    }

    public void reloadVersion(long versionId) {
        startDownload(versionId);
    }

    public void cancelDownload(long versionId) {
        // TODO(reader): stop the version's running download.
    }

    public void deleteVersion(long versionId) {
        // TODO(reader): delete the version's downloaded content and mark it not downloaded.
    }

    public void syncVersions() {
        // TODO(accounts): sync the versions' read rights with the server, then tell the listeners
        // onSyncCompleted.
    }

    /** Notices of read rights that end or have ended. */
    public List<ReadRightNotification> getReadRightNotifications() {
        // TODO(accounts): the notices that come with the read rights from the server.
        return new ArrayList<>();
    }

    // The user's categories of documents, kept in the store.

    public List<Category> getCategories() {
        return App.getDatabase().getCategories();
    }

    public List<Category> getDocumentCategories(long documentId) {
        return App.getDatabase().getDocumentCategories(documentId);
    }

    public boolean hasCategories(long documentId) {
        return !getDocumentCategories(documentId).isEmpty();
    }

    /** The new category, or null when one with this name exists already. */
    public Category createCategory(String name) {
        return App.getDatabase().createCategory(name);
    }

    public void renameCategory(Category category, String name) {
        App.getDatabase().renameCategory(category.getId(), name);
    }

    public void deleteCategory(Category category) {
        App.getDatabase().deleteCategory(category.getId());
    }

    public void addCategoryToDocument(Category category, long documentId) {
        App.getDatabase().addCategoryToDocument(category.getId(), documentId);
    }

    public void removeCategoryFromDocument(Category category, long documentId) {
        App.getDatabase().removeCategoryFromDocument(category.getId(), documentId);
    }
}
