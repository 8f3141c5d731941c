package com.softproduct.mylbw.model;

import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

/**
 * Structural information of a version: its table of contents.
 */
public class VersionInfo {

    private JsonTOCElement[] tocElements;

    public VersionInfo() {
    }

    /** The top-level table-of-contents entries; never null. */
    public JsonTOCElement[] getTocElements() {
        return tocElements == null ? new JsonTOCElement[0] : tocElements;
    }
}
