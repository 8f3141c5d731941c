/*
 * A read-only description of a library document: titles, type, format, cover and three flags. No
 * field has a setter, so values stay at their defaults (null, 0, false) unless filled from
 * outside. documentType therefore reads 0 until it is filled.
 */
package com.softproduct.mylbw.model;

/**
 * A document of the library; its editions are {@link Version}s.
 */
public class Document {

    /** The file format of a document's content. */
    public enum DocumentFormat {
        /**
         * PDF is the only format, so a document's format is either PDF or null.
         */
        PDF
    }

    private long documentId;
    private String title;
    private String titleshort;
    private String description;
    /** The document type, 1 to 6. */
    private int documentType;
    private DocumentFormat format;
    private String coverPath;
    private boolean isSingleCover;
    private boolean isArchive;
    private boolean isShop;

    public Document() {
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

    public String getDescription() {
        return description;
    }

    /** The document type, 1 to 6. */
    public int getDocumentType() {
        return documentType;
    }

    public DocumentFormat getFormat() {
        return format;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public boolean isSingleCover() {
        return isSingleCover;
    }

    public boolean isArchive() {
        return isArchive;
    }

    public boolean isShop() {
        return isShop;
    }
}
