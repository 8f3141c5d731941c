/*
 * Reads each version's downloaded content file, which Gson parses from JSON into a VersionInfo,
 * and answers page questions from it; parsed files are cached by file state. Document pages are
 * 0-based: getFilePage maps one onto a page of the downloaded file, and loadPageData and
 * getPageLabel go through it. The last page read is 1-based and kept in the stored version. Media
 * files are fetched one at a time on a background thread.
 */
package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.welralia.lookup.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloaded content of the versions: their pages, page data, table of contents, trial pages,
 * the last page read, and the content files (FileStorage).
 */
public class DataManager {
    private final FileStorage fileStorage = new FileStorage();
    /** The content files read, by version id, file time and size: a new download is read again. */
    private final Map<String, VersionInfo> versionInfos = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs the media downloads in order and does not keep the process alive.
     */
    private final ExecutorService media = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "media");
        thread.setDaemon(true);
        return thread;
    });

    public FileStorage getFileStorage() {
        return fileStorage;
    }

    public FileStorage getStorage() {
        return fileStorage;
    }

    public Version getVersion(long versionId) {
        return App.getLibrary().getVersion(versionId);
    }

    public Document getDocument(long documentId) {
        return App.getLibrary().getDocument(documentId);
    }

    /** The version's downloaded content, or null when there is none. */
    public VersionInfo getVersionInfo(long versionId) {
        File file = App.getStorage().getVersionContentFile(versionId);
        // Version 7 written at time 1000 with 512 bytes has the key 7:1000:512. A rewrite gives a
        // new key, so the file is read again, while the old keys stay in the map. A missing file
        // has time and size 0.
        String key = versionId + ":" + file.lastModified() + ":" + file.length();
        VersionInfo info = versionInfos.get(key);
        if (info == null && file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                info = new Gson().fromJson(reader, VersionInfo.class);
            } catch (IOException | JsonParseException e) {
                return null;
            }
            versionInfos.put(key, info);
        }
        return info;
    }

    private VersionInfo content(long versionId) {
        VersionInfo info = getVersionInfo(versionId);
        // Callers get a fresh VersionInfo instead of null when nothing is downloaded.
        return info == null ? new VersionInfo() : info;
    }

    /** Document pages (0-based) removed since the previous edition. */
    public List<Integer> getDeletedPages(long versionId) {
        return content(versionId).getDeletedPages();
    }

    /** Document pages (0-based) added since the previous edition. */
    public List<Integer> getNewPages(long versionId) {
        return content(versionId).getNewPages();
    }

    /** The document pages (0-based) of the trial, in reading order. */
    public List<Integer> getTrialPages(long versionId) {
        return content(versionId).getTrialPages();
    }

    /** The trial's index of a document page (0-based), or -1 when the trial lacks the page. */
    public int getTrialPageIndex(long versionId, int documentPage) {
        // With trial pages [0, 4, 9], page 4 gives 1 and page 5 gives -1.
        return getTrialPages(versionId).indexOf(documentPage);
    }

    /** The page last shown, 1-based; 1 before the version was read. */
    public int getLastPage(long versionId) {
        // A stored page below 1, as for a version never read, gives 1.
        return Math.max(getVersion(versionId).getLastSeenPage(), 1);
    }

    /** Stores the page last shown, 1-based. */
    public void setLastPage(long versionId, int page) {
        Version version = getVersion(versionId);
        version.setLastSeenPage(page);
        // Only last_seen_page is written, so the version's other stored fields stay as they are.
        App.getDatabase().saveFields(version, "last_seen_page");
    }

    /**
     * The page of the downloaded PDF (0-based) that shows a document page (0-based): the same page
     * in a full download, its place among the trial pages in a trial; -1 when it is not there.
     */
    public int getFilePage(long versionId, int documentPage) {
        VersionInfo info = content(versionId);
        // With trial pages [0, 4, 9], document page 9 is file page 2, and page 5 is -1, which
        // passes the length check and is returned. Without trial pages, page 9 is file page 9 if
        // the file has at least 10 pages, else -1.
        int filePage = info.getTrialPages().isEmpty() ? documentPage : info.getTrialPages().indexOf(documentPage);
        return filePage < info.getPages().length ? filePage : -1;
    }

    /** The printed label of a document page (0-based), or null. */
    public String getPageLabel(long versionId, int documentPage) {
        return loadPageData(versionId, documentPage).getLabel();
    }

    /** The words, links and label of a document page (0-based); empty when they are not downloaded. */
    public PageData loadPageData(long versionId, int page) {
        int filePage = getFilePage(versionId, page);
        // A page the file lacks gets an empty PageData rather than null.
        return filePage < 0 ? new PageData() : content(versionId).getPages()[filePage];
    }

    /** Where loadMedia puts an embedded media file. */
    public File getMediaFile(long mediaId) {
        return new File(App.getAppContext().getFilesDir(), "media/" + mediaId);
    }

    /** Downloads an embedded media file (files/media-<id> on the server) in the background. */
    public void loadMedia(long mediaId) {
        // The server and the target file are read on the caller's thread, before the task is
        // queued.
        String server = App.getSettings().getServerUrl();
        File file = getMediaFile(mediaId);
        media.execute(() -> {
            try {
                // A server URL gives the same address whether or not it ends in a slash, ending in
                // files/media-<id>.
                URL url = new URL((server.endsWith("/") ? server : server + "/") + "files/media-" + mediaId);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Creates the media directory on the first download.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    // An earlier copy is overwritten; any IOException, including an HTTP error
                    // status reported as one, ends the task silently.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // No media: the reader shows its notice all the same.
            }
        });
    }
}
