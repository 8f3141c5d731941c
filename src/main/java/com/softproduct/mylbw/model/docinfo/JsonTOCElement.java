package com.softproduct.mylbw.model.docinfo;

/**
 * An entry of a version's table of contents.
 */
public class JsonTOCElement {

    /** The destination page, 1-based. */
    private int pageDst;

    public JsonTOCElement() {
    }

    /** The destination page, 1-based. */
    public int getPageDst() {
        return pageDst;
    }
}
