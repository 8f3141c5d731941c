/*
 * One page's label, links and words. The words arrive as a raw JSON string and stay unparsed until
 * parseWordsData runs. That fills a transient list, which getWords then returns. Serialization
 * skips the list, so it must be parsed again after each load.
 */
package com.softproduct.mylbw.model;

import com.google.gson.Gson;
import com.softproduct.mylbw.model.docinfo.LinkInfo;
import com.softproduct.mylbw.model.docinfo.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Data of one page of a version: its print label, its words and its links.
 */
public class PageData {

    /** The printed page label, e.g. "iv" or "12"; may be null. */
    private String label;
    /** The page's words as a JSON array of word objects, as delivered; may be null. */
    private String wordsData;
    /** The page's links; may be null. */
    private LinkInfo[] links;
    /** The words parsed from {@link #wordsData} by {@link #parseWordsData()}. */
    private transient List<Word> words;

    public PageData() {
    }

    /** The printed page label; may be null or empty. */
    public String getLabel() {
        return label;
    }

    /** The page's links, internal ones and urls; never null. */
    public List<LinkInfo> getLinks() {
        // Arrays.asList wraps the array, so the list is fixed-size: set writes through to the
        // array, while add and remove throw UnsupportedOperationException.
        return links == null ? Collections.<LinkInfo>emptyList() : Arrays.asList(links);
    }

    /**
     * The words read by the last {@link #parseWordsData()}; empty before that.
     */
    public List<Word> getWords() {
        // Returns the stored list itself, not a copy.
        return words == null ? Collections.<Word>emptyList() : words;
    }

    /**
     * Parses the raw words data into the list that {@link #getWords()} returns. Parsing may be
     * slow, so callers run it off the main thread. No data gives an empty list.
     *
     * @throws com.google.gson.JsonParseException if the data is not a JSON array of words
     */
    public void parseWordsData() {
        // The list is built locally and assigned only once it is complete, so the field never
        // holds a half-filled list. If Gson throws, the earlier words stay in place.
        List<Word> parsed = new ArrayList<>();
        if (wordsData != null && !wordsData.trim().isEmpty()) {
            Word[] array = new Gson().fromJson(wordsData, Word[].class);
            // Gson returns null for the JSON literal null, so the text "null" also gives an empty
            // list.
            if (array != null) {
                parsed.addAll(Arrays.asList(array));
            }
        }
        words = parsed;
    }
}
