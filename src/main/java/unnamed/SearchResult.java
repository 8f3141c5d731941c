/*
 * An immutable pair of a version id and a 1-based page number that the reader is led to;
 * SearchResultParcel carries it across an Intent.
 */
package unnamed;

/**
 * A search hit the reader opens: a version and its page, 1-based.
 */
public class SearchResult {
    private final long versionId;
    private final int pageNumber;

    public SearchResult(long versionId, int pageNumber) {
        this.versionId = versionId;
        this.pageNumber = pageNumber;
    }

    public long getVersionId() {
        return versionId;
    }

    /** 1-based. */
    public int getPageNumber() {
        return pageNumber;
    }
}
