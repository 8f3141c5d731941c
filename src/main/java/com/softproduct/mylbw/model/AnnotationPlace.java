/*
 * Places an annotation, linked by uuid, on a page range and the text it covers. Pages and text are
 * fixed at construction. Only the annotation uuid has a setter, so it can be attached after the
 * place is built.
 */
package com.softproduct.mylbw.model;

/**
 * Where an annotation lies in a version: its page range and the text it covers.
 */
public class AnnotationPlace {

    private String annotationUuid;
    /** 0-based first page. */
    private int startPage;
    /** 0-based last page. */
    private int endPage;
    private String annotatedText;

    public AnnotationPlace() {
    }

    /**
     * The pages are not checked against each other. A one-page annotation has equal values, for
     * example 4 and 4.
     */
    public AnnotationPlace(int startPage, int endPage, String annotatedText) {
        this.startPage = startPage;
        this.endPage = endPage;
        this.annotatedText = annotatedText;
    }

    public String getAnnotationUuid() {
        return annotationUuid;
    }

    public void setAnnotationUuid(String annotationUuid) {
        this.annotationUuid = annotationUuid;
    }

    /** The 0-based first page. */
    public int getStartPage() {
        return startPage;
    }

    /** The 0-based last page. */
    public int getEndPage() {
        return endPage;
    }

    /** The annotated text; may be null. */
    public String getAnnotatedText() {
        return annotatedText;
    }
}
