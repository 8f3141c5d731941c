/*
 * Changes a version's desk flag and download state in the local database, and tells the library
 * after each change so that its views reload that version. startDownload checks the stored
 * version's read rights and queues a download on one daemon thread. That thread fetches the PDF
 * with a byte range, then its JSON content file, and saves page progress as it goes. syncVersions
 * fetches read-right notices on a new thread and reports the end to listeners on the main thread.
 * The category methods only delegate to the database.
 */
package unnamed;

import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.receiver.DesktopAppWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Changes the local state of versions (desk, downloads) and syncs it with the server.
 */
public class SyncManager {

    /** Hears how a sync ends; SyncCallback is its no-op adapter. */
    public interface Listener {
        default void onSyncCompleted() {
        }
    }

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while syncVersions
     * iterates over them on the main thread.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One worker thread, so queued downloads run strictly one after another in the order they were
     * queued; as a daemon it never keeps the process alive.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "downloads");
        thread.setDaemon(true);
        return thread;
    });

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

    /**
     * putOnDesk and addToDesk are aliases of markVersion, and removeFromDesk is an alias of
     * unmarkVersion.
     */
    public void putOnDesk(long versionId) {
        markVersion(versionId);
    }

    public void addToDesk(long versionId) {
        markVersion(versionId);
    }

    public void removeFromDesk(long versionId) {
        unmarkVersion(versionId);
    }

    /**
     * Loads the version row by id and does nothing when it is not stored. Only the is_on_desk
     * column is written, so the row's other fields stay as stored; then the library and the
     * desktop widget are refreshed.
     */
    private void setOnDesk(long versionId, boolean onDesk) {
        Database database = App.getDatabase();
        List<Version> stored = database.query(Version.class, "version_id = ?", versionId);
        if (stored.isEmpty()) return;
        Version version = stored.get(0);
        version.setOnDesk(onDesk);
        database.saveFields(version, "is_on_desk");
        App.getLibrary().updateVersion(versionId);
        DesktopAppWidgetProvider.update(App.getAppContext());
    }

    /**
     * Queues the version's download: its PDF with the read right, else its trial's; a version with
     * neither is not downloaded. A stopped download continues where it stopped.
     */
    public void startDownload(long versionId) {
        // A version missing from the database is ignored.
        List<Version> stored = App.getDatabase().query(Version.class, "version_id = ?", versionId);
        if (stored.isEmpty()) return;
        Version version = stored.get(0);
        // Without ownership or a trial, nothing is queued and no state changes.
        if (!version.isOwner() && !version.isTrialReading()) return;
        DownloadTask task = App.getDownloadManager().getTask(versionId);
        // When the task refuses to be queued, nothing is saved or started.
        if (!task.queue()) return;
        // Owners get the full file and others the trial, for example version-42.pdf or
        // version-42-trial.pdf for version 42; the page count chosen below matches that file.
        String name = "version-" + versionId + (version.isOwner() ? ".pdf" : "-trial.pdf");
        int pages = version.isOwner() ? version.getPageCount() : version.getTrialPageCount();
        // A version still marked downloading from an earlier run resumes: its saved page progress
        // is kept and the worker asks for the bytes after the partial file. Otherwise progress
        // restarts at 0.
        boolean resume = version.isDownloading();
        // Marked downloading before the worker runs, so the library shows the queued state at
        // once.
        saveDownloadState(versionId, true, false, resume ? version.getPagesDownloaded() : 0);
        downloads.execute(() -> download(task, name, pages, resume));
    }

    /**
     * Runs on the downloads thread. The version is marked downloaded with all its pages only after
     * both the PDF and the JSON file succeed; the finally block always detaches the connection,
     * marks the task not running and refreshes the library.
     */
    private void download(DownloadTask task, String name, int pages, boolean resume) {
        long versionId = task.getVersionId();
        File file = App.getStorage().getVersionFile(versionId);
        String server = App.getSettings().getServerUrl();
        task.setState(DownloadTask.DownloadState.IN_PROGRESS);
        App.getLibrary().updateVersion(versionId);
        try {
            String files = (server.endsWith("/") ? server : server + "/") + "files/";
            HttpURLConnection connection = (HttpURLConnection) new URL(files + name).openConnection();
            // On resume the bytes already on disk are skipped; without resume the range starts at
            // 0, which asks for the whole file.
            long done = resume ? file.length() : 0;
            connection.setRequestProperty("Range", "bytes=" + done + "-");
            // When attach returns false the method stops before reading, and the finally block
            // still resets the task.
            if (!task.attach(connection)) return;
            // Only a 206 Partial Content answer continues the file. Any other answer carries the
            // whole file, so counting restarts at 0 and the file is overwritten.
            boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append) done = 0;
            // The content length counts only this answer's bytes, so the bytes already on disk are
            // added back to get the full file size.
            long total = done + connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int saved = -1;
                // Cancellation is checked between reads, so a cancel takes effect after at most
                // one more buffer; the partial file is left on disk.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (task.isCancelled()) return;
                    out.write(buffer, 0, n);
                    done += n;
                    // This is computed in long because done is long. With 200 pages and 3,000,000
                    // of 12,000,000 bytes it gives page 50; the database is written only when this
                    // page number changes, not once per buffer.
                    int page = (int) (pages * done / total);
                    if (page != saved) saveDownloadState(versionId, true, false, saved = page);
                }
            }
            // Then its page data, contents and page lists.
            HttpURLConnection content = (HttpURLConnection) new URL(files + name.replace(".pdf", ".json")).openConnection();
            // The JSON name replaces .pdf, giving version-42.json or version-42-trial.json. It is
            // fetched whole, with no range, and replaces any earlier content file.
            if (!task.attach(content)) return;
            try (InputStream in = content.getInputStream()) {
                Files.copy(in, App.getStorage().getVersionContentFile(versionId).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Downloading is turned off, downloaded on, and progress is set to the full page
            // count.
            saveDownloadState(versionId, false, true, pages);
        } catch (IOException e) {
            // Stopped or failed: the version stays downloading, and a reload continues it.
        } finally {
            // This also runs after the early returns for a cancel or a refused attach, so the task
            // never stays in progress.
            task.attach(null);
            task.setState(DownloadTask.DownloadState.NOT_RUNNING);
            App.getLibrary().updateVersion(versionId);
        }
    }

    /**
     * Writes the three download columns of the stored version together and refreshes the library;
     * a version missing from the database is skipped.
     */
    private void saveDownloadState(long versionId, boolean downloading, boolean downloaded, int pages) {
        Database database = App.getDatabase();
        List<Version> stored = database.query(Version.class, "version_id = ?", versionId);
        if (stored.isEmpty()) return;
        Version version = stored.get(0);
        version.setDownloading(downloading);
        version.setDownloaded(downloaded);
        version.setPagesDownloaded(pages);
        database.saveFields(version, "is_downloading", "is_downloaded", "pages_downloaded");
        App.getLibrary().updateVersion(versionId);
    }

    /**
     * download, resumeDownload and reloadVersion all go through startDownload. Whether the file
     * continues or restarts depends only on the stored downloading flag and the server's answer.
     */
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
        // Only flags the task; the worker notices the flag between buffer reads and leaves the
        // version marked downloading.
        App.getDownloadManager().getTask(versionId).cancel();
    }

    public void deleteVersion(long versionId) {
        // Deletes both files, then resets the stored state to not downloading, not downloaded and
        // 0 pages.
        App.getStorage().getVersionFile(versionId).delete();
        App.getStorage().getVersionContentFile(versionId).delete();
        saveDownloadState(versionId, false, false, 0);
    }

    /**
     * Asks the server for the versions' read rights; the answer grants nothing by itself, and only
     * its notices are kept. The listeners hear the end even when the request failed.
     */
    public void syncVersions() {
        // Each call starts a new thread, so syncs can overlap; whichever finishes last sets the
        // notices.
        new Thread(() -> {
            try {
                com.google.gson.JsonObject answer = RequestBuilder.send("library", "readRights", null);
                ReadRightNotification[] notices = RequestBuilder.GSON.fromJson(answer.get("notifications"), ReadRightNotification[].class);
                // A missing notifications field gives an empty list, otherwise the array is
                // wrapped in an unmodifiable list. The field is always swapped whole and never
                // changed in place.
                readRightNotifications = notices == null ? new ArrayList<>() : List.of(notices);
            } catch (ErrorInfo e) {
                // The notices of the last sync stay.
            }
            // Posted to the main looper, so listeners run on the UI thread after the request,
            // whether or not it succeeded.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                for (Listener listener : listeners) {
                    listener.onSyncCompleted();
                }
            });
        }, "sync").start();
    }

    /**
     * Volatile, so readers on other threads see the list set by the sync thread.
     */
    private volatile List<ReadRightNotification> readRightNotifications = new ArrayList<>();

    /** Notices of read rights that end or have ended. */
    public List<ReadRightNotification> getReadRightNotifications() {
        // Returns the shared list itself, which cannot be modified after a successful sync.
        return readRightNotifications;
    }

    // The user's categories of documents, kept in the store.

    public List<Category> getCategories() {
        // The category methods pass straight to the database, using each category's id.
        return App.getDatabase().getCategories();
    }

    public List<Category> getDocumentCategories(long documentId) {
        return App.getDatabase().getDocumentCategories(documentId);
    }

    public boolean hasCategories(long documentId) {
        // True when the document has at least one category.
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
