package com.softproduct.mylbw.model;

/**
 * Where an annotation lies in a version: its page range and the text it covers.
 */
public class AnnotationPlace {

    /** 0-based first page. */
    private int startPage;
    /** 0-based last page. */
    private int endPage;
    private String annotatedText;

    public AnnotationPlace() {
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
