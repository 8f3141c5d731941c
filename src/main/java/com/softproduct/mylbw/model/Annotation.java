package com.softproduct.mylbw.model;

import java.util.Date;

/**
 * A mark, underline or strike-through that a reader put on a page.
 */
public class Annotation {

    /** How the annotated text is drawn. */
    public enum AnnotationType {
        Mark,
        Underline,
        Crossed
    }

    /** The colour of a {@link AnnotationType#Mark}. */
    public enum AnnotationColor {
        Yellow,
        Green,
        Red,
        Blue
    }

    private String uuid;
    /** 0-based page the annotation starts on. */
    private int startPage;
    private Date updateTime;
    private AnnotationType type;
    private AnnotationColor color;

    public Annotation() {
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
}
