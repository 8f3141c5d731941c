package unnamed;

import com.softproduct.mylbw.model.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs full-text searches (SearchTask) and keeps the recent queries. Listeners hear of each state
 * change of a search, on any thread.
 */
public class SearchService {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private SearchTask currentSearch;

    /** The latest search, or null when none was started. */
    public SearchTask getCurrentSearch() {
        return currentSearch;
    }

    /** The recent queries, newest first. */
    public List<SearchQuery> getRecentQueries() {
        // TODO(search): keep the recent queries in the local store.
        return new ArrayList<>();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onSearchSucceeded(SearchTask task);

        void onSearchRunning(SearchTask task);

        void onSearchCreated(SearchTask task);

        void onSearchFailed(SearchTask task);
    }
}
