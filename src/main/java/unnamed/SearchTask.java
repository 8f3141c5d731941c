package unnamed;

import com.softproduct.mylbw.model.SearchQuery;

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
    private State state = State.CREATED;

    public SearchTask(SearchQuery query) {
        this.query = query;
    }

    public SearchQuery getQuery() {
        return query;
    }

    public State getState() {
        return state;
    }
}
