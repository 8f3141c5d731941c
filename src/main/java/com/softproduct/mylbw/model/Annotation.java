/*
 * One reader annotation: its page range, its look and its local sync flags. Group membership is
 * kept as a single comma-joined string. getGroupUuids and setGroupUuids convert it to and from a
 * list, so each read returns a fresh list. A change made to that list reaches the annotation only
 * when it is passed back through the setter.
 */
package com.softproduct.mylbw.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A mark, underline or strike-through that a reader put on a page, a bookmark of a page or a
 * graphic annotation (a drawing or text box) on a page.
 */
public class Annotation {

    /** How the annotated text is drawn. */
    public enum AnnotationType {
        Mark,
        Underline,
        Crossed,
        Bookmark,
        Graphic
    }

    /** The colour of a {@link AnnotationType#Mark}. */
    public enum AnnotationColor {
        Yellow,
        Green,
        Red,
        Blue
    }

    private String uuid;
    private long versionId;
    /** 0-based page the annotation starts on. */
    private int startPage;
    /** 0-based page the annotation ends on. */
    private int endPage;
    private Date updateTime;
    private AnnotationType type;
    private AnnotationColor color;
    /** Changed on this device since the last sync. */
    private boolean isChanged;
    /** Deleted on this device; kept in the store until the deletion is synced. */
    private boolean isDeleted;
    /** The uuids of the groups the annotation is in, joined by commas; null or empty for none. */
    private String groupUuids;

    public Annotation() {
    }

    /**
     * Leaves uuid, colour, update time and groups null and both flags false. Callers set them
     * afterwards as needed.
     */
    public Annotation(long versionId, AnnotationType type, int startPage, int endPage) {
        this.versionId = versionId;
        this.type = type;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    public String getUuid() {
        return uuid;
    }

    /** The 0-based page the annotation starts on. */
    public int getStartPage() {
        return startPage;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public AnnotationType getType() {
        return type;
    }

    public AnnotationColor getColor() {
        return color;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    /** The 0-based page the annotation ends on. */
    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public void setColor(AnnotationColor color) {
        this.color = color;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /** The uuids of the groups the annotation is in, in a list the caller may change. */
    public List<String> getGroupUuids() {
        // Splits the stored string on every call, so "a,b" gives [a, b]. The empty-string check
        // matters because "".split(",") would return [""], a list with one empty uuid instead of
        // no groups.
        return groupUuids == null || groupUuids.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(groupUuids.split(",")));
    }

    public void setGroupUuids(List<String> groupUuids) {
        // Joins in the list's order. A uuid must not contain a comma, or it comes back split into
        // two. An empty list stores "", which reads back as no groups. A null list makes
        // String.join throw NullPointerException.
        this.groupUuids = String.join(",", groupUuids);
    }
}
