package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * Content attached to an annotation: a text note, an image and so on.
 */
public class AnnotationContent {

    /** The kind of content. */
    public enum ContentType {
        Text,
        Image
    }

    private String annotationUuid;
    private ContentType type;
    private String note;
    private Date updateTime;

    public AnnotationContent() {
    }

    public void setAnnotationUuid(String annotationUuid) {
        this.annotationUuid = annotationUuid;
    }

    public void setType(ContentType type) {
        this.type = type;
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

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
