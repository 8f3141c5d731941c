/*
 * One edition of a document together with its local state: download progress, last page and
 * whether it is on the desk. Catalog data (titles, sizes, page counts, ownership and shop flags)
 * has only getters. Only the local state fields have setters, so only they can change once an
 * instance is filled. Page numbering mixes bases: lastSeenPage is 1-based, while annotations and
 * page data use 0-based pages. Code that moves between them must add or subtract one.
 */
package com.softproduct.mylbw.model;

/**
 * An edition of a {@link Document}.
 */
public class Version {

    private long versionId;
    /**
     * Links back to the Document with the same documentId.
     */
    private long documentId;
    private String title;
    private String titleshort;
    private String edition;
    private String editionShort;
    private String description;
    private String publisherName;
    /**
     * The full version's page count; trialPageCount counts only the sample's pages.
     */
    private int pageCount;
    /** Pages downloaded so far. */
    private int pagesDownloaded;
    /** Pages of the trial (reading sample). */
    private int trialPageCount;
    /** The page last shown, 1-based. */
    private int lastSeenPage;
    /** Download size in bytes. */
    private long size;
    /** Download size of the trial in bytes. */
    private long trialSize;
    /** The document type, 1 to 6. */
    private int documentType;
    private String coverPath;
    private boolean isDownloaded;
    private boolean isDownloading;
    /** The user owns the full version. */
    private boolean isOwner;
    /** The version is readable as a trial. */
    private boolean isTrialReading;
    /** The version can be bought. */
    private boolean isShop;
    /** The version can be ordered in print. */
    private boolean isPrintShop;
    private boolean isOnDesk;

    public Version() {
    }

    public long getVersionId() {
        return versionId;
    }

    public long getDocumentId() {
        return documentId;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleshort() {
        return titleshort;
    }

    public String getEdition() {
        return edition;
    }

    public String getEditionShort() {
        return editionShort;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Pages downloaded so far. */
    public int getPagesDownloaded() {
        return pagesDownloaded;
    }

    /**
     * Stored as given, with no check against pageCount and none for negative values.
     */
    public void setPagesDownloaded(int pagesDownloaded) {
        this.pagesDownloaded = pagesDownloaded;
    }

    /** Pages of the trial (reading sample). */
    public int getTrialPageCount() {
        return trialPageCount;
    }

    /** The page last shown, 1-based. */
    public int getLastSeenPage() {
        return lastSeenPage;
    }

    /**
     * Expects a 1-based page: the first page is 1, so a 0-based index i is stored as i + 1.
     */
    public void setLastSeenPage(int lastSeenPage) {
        this.lastSeenPage = lastSeenPage;
    }

    /** Download size in bytes. */
    public long getSize() {
        return size;
    }

    /** Download size of the trial in bytes. */
    public long getTrialSize() {
        return trialSize;
    }

    /** The document type, 1 to 6. */
    public int getDocumentType() {
        return documentType;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * Downloaded and downloading are independent flags: setting one leaves the other unchanged.
     */
    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    /** The user owns the full version. */
    public boolean isOwner() {
        return isOwner;
    }

    /** The version is readable as a trial. */
    public boolean isTrialReading() {
        return isTrialReading;
    }

    /** The version can be bought. */
    public boolean isShop() {
        return isShop;
    }

    /** The version can be ordered in print. */
    public boolean isPrintShop() {
        return isPrintShop;
    }

    public boolean isOnDesk() {
        return isOnDesk;
    }

    public void setOnDesk(boolean isOnDesk) {
        this.isOnDesk = isOnDesk;
    }
}
