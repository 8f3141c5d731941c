/*
 * A mutable content record tied to its annotation only by annotationUuid, so content and
 * annotation are matched by uuid, not by object reference. It holds two text payloads, a note and
 * a data string, plus a type and an update time. The setters accept any value, including null,
 * without checks.
 */
package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * Content attached to an annotation: a text note, an image and so on.
 */
public class AnnotationContent {

    /** The kind of content. */
    public enum ContentType {
        Text,
        Image,
        /** The drawing of a graphic annotation, in data. */
        Graphic,
        Audio
    }

    private String uuid;
    private String annotationUuid;
    private ContentType type;
    private String note;
    /** The content's data other than a note, such as a graphic annotation's drawing. */
    private String data;
    private Date updateTime;

    public AnnotationContent() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAnnotationUuid() {
        return annotationUuid;
    }

    public void setAnnotationUuid(String annotationUuid) {
        this.annotationUuid = annotationUuid;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** The note text; null when none was stored. */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Keeps the caller's Date object as passed, so later changes the caller makes to that object
     * show up here too.
     */
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
