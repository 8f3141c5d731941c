/*
 * Holds one version's search result: its id, the 1-based pages with hits, and the total hit count
 * across those pages.
 */
package unnamed;

import java.util.List;

/**
 * The hits of a search in one version: its pages with hits and the number of hits.
 */
public class SearchMatch {
    private final long versionId;
    private final List<Integer> pages;
    /**
     * The sum of hits over all listed pages, so it can exceed the number of pages.
     */
    private final int hitCount;

    public SearchMatch(long versionId, List<Integer> pages, int hitCount) {
        this.versionId = versionId;
        this.pages = pages;
        this.hitCount = hitCount;
    }

    public long getVersionId() {
        return versionId;
    }

    /** The pages with hits, 1-based. */
    public List<Integer> getPages() {
        return pages;
    }

    public int getHitCount() {
        return hitCount;
    }
}
