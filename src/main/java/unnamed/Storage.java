/*
 * Maps the app's files to fixed paths: version PDFs and JSON content under the files folder,
 * covers there too, and a temporary folder in the cache. The Cleaner empties that temporary folder
 * on a background thread.
 */
package unnamed;

import java.io.File;

import de.welralia.lookup.App;

/**
 * The app's own files.
 */
public class Storage {

    /** Removes the files that are only needed while a task runs (the "tmp" cache folder). */
    public class Cleaner {
        public void clean() {
            File tmp = getTempDir();
            // The folder is resolved on the caller's thread and emptied on a new one; self is
            // false, so the tmp folder itself stays.
            new Thread(() -> delete(tmp, false), "storage-cleaner").start();
        }

        private void delete(File file, boolean self) {
            // listFiles gives null for a plain file or a missing path, which ends the descent
            // there.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
            // Children are deleted first, so each folder is already empty when its own delete
            // runs.
            if (self) {
                file.delete();
            }
        }
    }

    private final Cleaner cleaner = new Cleaner();

    public Cleaner getCleaner() {
        return cleaner;
    }

    /** A version's downloaded content, its PDF or its trial's, which the reader opens. */
    public File getVersionFile(long versionId) {
        // Example: versionId 42 gives versions/42.pdf under the files folder, and
        // getVersionContentFile gives versions/42.json beside it.
        return new File(App.getAppContext().getFilesDir(), "versions/" + versionId + ".pdf");
    }

    /**
     * A version's downloaded page data, table of contents and page lists (JSON, read by
     * DataManager), beside its PDF.
     */
    public File getVersionContentFile(long versionId) {
        return new File(App.getAppContext().getFilesDir(), "versions/" + versionId + ".json");
    }

    /** A cover of the catalog, kept by the library load under its file name on the server. */
    public File getCoverFile(String name) {
        return new File(App.getAppContext().getFilesDir(), "covers/" + name);
    }

    /** The folder for files that are needed only while a task runs. */
    public File getTempDir() {
        // Lies in the cache folder, so the system may also clear it on its own.
        return new File(App.getAppContext().getCacheDir(), "tmp");
    }
}
