/*
 * A search description fixed at construction: the text, the match mode and the scope. The no-arg
 * constructor leaves all three null.
 */
package com.softproduct.mylbw.model;

/**
 * A search the user ran: its text, how the text matches and where it searches.
 */
public class SearchQuery {

    /** How the query text matches. */
    public enum SearchType {
        /**
         * SUBSTRING and EXPRESSION are the only match modes, so a switch on SearchType has two
         * cases.
         */
        SUBSTRING,
        EXPRESSION
    }

    /** Where the search runs: the open version, the desk's versions or the whole library. */
    public enum Target {
        VERSION,
        DESKTOP,
        LIBRARY
    }

    private String queryString;
    private SearchType searchType;
    private Target target;

    public SearchQuery() {
    }

    /**
     * No argument is checked; null text or enums are stored as given.
     */
    public SearchQuery(String queryString, SearchType searchType, Target target) {
        this.queryString = queryString;
        this.searchType = searchType;
        this.target = target;
    }

    public String getQueryString() {
        return queryString;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public Target getTarget() {
        return target;
    }
}
