/*
 * A single word of page text holding only its string, filled from the JSON that PageData parses.
 */
package com.softproduct.mylbw.model.docinfo;

/**
 * A word of a page's text, as parsed by {@code PageData.parseWordsData()}.
 */
public class Word {

    private String text;

    public Word() {
    }

    public String getText() {
        return text;
    }
}
