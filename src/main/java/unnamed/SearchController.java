package unnamed;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.ui.fragment.search.SearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's side of a search: opens the search dialog, runs queries through the SearchService,
 * keeps the matches, and leads the reader to the match the user picks.
 */
public class SearchController {
    private static final String STATE_SEARCH_MODE = "STATE_SEARCH_MODE";
    private final Activity activity;
    private Listener listener;
    private boolean searchMode;
    private final List<SearchMatch> matches = new ArrayList<>();

    public SearchController(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens the search dialog; inVersion offers the open version as a target. */
    public void show(FragmentManager fragmentManager, boolean inVersion, String query) {
        SearchFragment.showSearch(fragmentManager, inVersion, query);
    }

    public void search(String query, SearchQuery.SearchType type, SearchQuery.Target target) {
        // TODO(search): run the query through the SearchService.
    }

    /** Leads the reader to the match's first page. */
    public void openMatch(SearchMatch match, boolean keepDialog) {
        // TODO(search): open the match in the reader and mark its hits.
    }

    /** Shows a result opened from outside the reader. */
    public void showResult(SearchResult result, boolean fromSearch) {
        // TODO(search): mark the result's hits on its page.
    }

    public List<SearchMatch> getMatches() {
        return matches;
    }

    /** The last query, or null. */
    public SearchQuery getQuery() {
        // TODO(search): the query of the current search.
        return null;
    }

    public SearchQuery.Target getTarget() {
        return SearchQuery.Target.VERSION;
    }

    /** The version the search started from and its page, or null. */
    public CurrentDocument getCurrentDocument() {
        // TODO(search): the version and page the search started from.
        return null;
    }

    /** Whether the reader shows search hits. */
    public boolean isSearchMode() {
        return searchMode;
    }

    public void onPageChanged() {
        // TODO(search): mark the hits of the new page.
    }

    public void reset() {
        searchMode = false;
        matches.clear();
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_SEARCH_MODE, searchMode);
    }

    public void restoreState(Bundle savedInstanceState) {
        searchMode = savedInstanceState.getBoolean(STATE_SEARCH_MODE, false);
    }

    public interface Listener {
        void onResultSelected(SearchResult result);

        void onModeChanged(boolean started);

        void onClosed();
    }

    /** A version being searched and its current page, 0-based. */
    public static class CurrentDocument {
        private final Version version;
        private final int pageIndex;

        public CurrentDocument(Version version, int pageIndex) {
            this.version = version;
            this.pageIndex = pageIndex;
        }

        public Version getVersion() {
            return version;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }
}
