/*
 * Holds one search query together with the state of its run and the matches found. The fields are
 * volatile, so a background search can set them while a screen reads them.
 */
package unnamed;

import com.softproduct.mylbw.model.SearchQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * One run of a query through the SearchService.
 */
public class SearchTask {

    public enum State {
        CREATED,
        RUN,
        SUCCESS,
        ERROR
    }

    private final SearchQuery query;
    private volatile State state = State.CREATED;
    /**
     * Starts as an empty list, so readers get no matches rather than null before a success.
     */
    private volatile List<SearchMatch> matches = new ArrayList<>();

    public SearchTask(SearchQuery query) {
        this.query = query;
    }

    public SearchQuery getQuery() {
        return query;
    }

    public State getState() {
        return state;
    }

    /**
     * Package-private like setMatches, so only code in this package moves the task on.
     */
    void setState(State state) {
        this.state = state;
    }

    /** The versions with hits, once the search succeeded. */
    public List<SearchMatch> getMatches() {
        return matches;
    }

    void setMatches(List<SearchMatch> matches) {
        this.matches = matches;
    }
}
