package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded content of the versions: their pages, page data, table of contents, trial pages,
 * the last page read, and the content files (FileStorage).
 */
public class DataManager {
    private final FileStorage fileStorage = new FileStorage();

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

    public VersionInfo getVersionInfo(long versionId) {
        // TODO(reader): read the version's table of contents from its downloaded content.
        return null;
    }

    /** Document pages (0-based) removed since the previous edition. */
    public List<Integer> getDeletedPages(long versionId) {
        // TODO(reader): read the deleted pages from the version's downloaded content.
        return new ArrayList<>();
    }

    /** Document pages (0-based) added since the previous edition. */
    public List<Integer> getNewPages(long versionId) {
        // TODO(reader): read the new pages from the version's downloaded content.
        return new ArrayList<>();
    }

    /** The document pages (0-based) of the trial, in reading order. */
    public List<Integer> getTrialPages(long versionId) {
        // TODO(reader): read the trial pages from the version's downloaded trial.
        return new ArrayList<>();
    }

    /** The trial's index of a document page (0-based), or -1 when the trial lacks the page. */
    public int getTrialPageIndex(long versionId, int documentPage) {
        return getTrialPages(versionId).indexOf(documentPage);
    }

    /** The page last shown, 1-based. */
    public int getLastPage(long versionId) {
        // TODO(reader): read the last page shown from the local store.
        return 1;
    }

    /** Stores the page last shown, 1-based. */
    public void setLastPage(long versionId, int page) {
        // TODO(reader): store the last page shown.
    }

    /** The printed label of a document page (0-based), or null. */
    public String getPageLabel(long versionId, int documentPage) {
        // TODO(reader): read the page label from the page data.
        return null;
    }

    public PageData loadPageData(long versionId, int page) {
        // TODO(reader): read the page's words, links and label from the downloaded content.
        return new PageData();
    }

    public void loadMedia(long mediaId) {
        // TODO(reader): download the embedded media file.
    }
}
