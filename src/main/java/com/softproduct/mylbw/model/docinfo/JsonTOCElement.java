/*
 * One flat table-of-contents entry. The hierarchy comes from level and the order of entries, not
 * from child lists. The destination page is one more than a 0-based page index, so pageDst 1 is
 * index 0.
 */
package com.softproduct.mylbw.model.docinfo;

/**
 * An entry of a version's table of contents.
 */
public class JsonTOCElement {

    private String title;
    /** The nesting depth: 0 for a top entry, 1 for one nested under the previous top entry. */
    private int level;
    /** The destination page, 1-based. */
    private int pageDst;

    public JsonTOCElement() {
    }

    public String getTitle() {
        return title;
    }

    /** The nesting depth: 0 for a top entry, 1 for one nested under the previous top entry. */
    public int getLevel() {
        return level;
    }

    /** The destination page, 1-based. */
    public int getPageDst() {
        return pageDst;
    }
}
