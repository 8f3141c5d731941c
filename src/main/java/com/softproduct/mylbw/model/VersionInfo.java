/*
 * A version's structure as delivered: table of contents, per-page data, page lists and media
 * types. Every getter replaces a missing field with an empty array, list or map, so callers need
 * no null checks. Present values are returned as stored, not copied, so changes made through them
 * change this object.
 */
package com.softproduct.mylbw.model;

import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Structural information of a version, as its downloaded content holds it: the table of contents,
 * the page data of each page of the downloaded PDF, and the page lists.
 */
public class VersionInfo {

    /**
     * The entries are flat: each one carries its level instead of a list of children.
     */
    private JsonTOCElement[] tocElements;
    /** One entry per page of the downloaded PDF, in PDF order. */
    private PageData[] pages;
    /** Document pages (0-based) added since the previous edition. */
    private List<Integer> newPages;
    /** Document pages (0-based) removed since the previous edition. */
    private List<Integer> deletedPages;
    /** Trial content only: the document pages (0-based) that the trial PDF's pages are, in order. */
    private List<Integer> trialPages;
    /** The embedded media of the pages' media links: their types (e.g. audio/wav) by media id. */
    private Map<Long, String> media;

    public VersionInfo() {
    }

    /** The top-level table-of-contents entries; never null. */
    public JsonTOCElement[] getTocElements() {
        // Returns a new empty array on every call when the field is missing.
        return tocElements == null ? new JsonTOCElement[0] : tocElements;
    }

    /** The page data of each page of the downloaded PDF; never null. */
    public PageData[] getPages() {
        return pages == null ? new PageData[0] : pages;
    }

    public List<Integer> getNewPages() {
        return newPages == null ? Collections.<Integer>emptyList() : newPages;
    }

    public List<Integer> getDeletedPages() {
        return deletedPages == null ? Collections.<Integer>emptyList() : deletedPages;
    }

    /** Empty unless the content is a trial's. */
    public List<Integer> getTrialPages() {
        // Maps trial PDF pages to document pages: element i is the document page shown on trial
        // PDF page i. For example, [0, 1, 5] makes trial page 2 show document page 5.
        return trialPages == null ? Collections.<Integer>emptyList() : trialPages;
    }

    /** The types of the embedded media by media id; never null. */
    public Map<Long, String> getMedia() {
        return media == null ? Collections.<Long, String>emptyMap() : media;
    }
}
