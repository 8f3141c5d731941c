/*
 * Fixed pair of a version and a 0-based page; of turns a 1-based list of hits into that form.
 */
package unnamed;

/**
 * A request to show a page of a version, as the administration screens hand it back to the reader.
 */
public class PageRequests {
    private final long versionId;
    private final int pageIndex;

    public PageRequests(long versionId, int pageIndex) {
        this.versionId = versionId;
        this.pageIndex = pageIndex;
    }

    public static PageRequests create(long versionId, int pageIndex) {
        return new PageRequests(versionId, pageIndex);
    }

    /** A request for the first of the given 1-based pages (search hits), or for page 0 if none. */
    public static PageRequests of(long versionId, java.util.List<Integer> pages) {
        // Hits [12, 30] give page index 11.
        return new PageRequests(versionId, pages.isEmpty() ? 0 : pages.get(0) - 1);
    }

    public long getVersionId() {
        return versionId;
    }

    /** The 0-based page. */
    public int getPageIndex() {
        return pageIndex;
    }
}
