/*
 * Connects the reader activity to the SearchService. search records the open version and page,
 * then starts a query over that version or over all offline versions; the current query and
 * matches are always read back from the service. openMatch and showResult pass the chosen page to
 * the Listener and turn search mode on. While search mode is on, findHits marks each page's words
 * and every page change redraws them. The activity must implement
 * ReaderCallbacks.NavigationListener and be a ReaderActivity, and a Listener must be set before
 * any call that changes the mode.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.search.SearchFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reader's side of a search: opens the search dialog, runs queries through the SearchService,
 * keeps the matches, and leads the reader to the match the user picks.
 */
public class SearchController {
    private static final String STATE_SEARCH_MODE = "STATE_SEARCH_MODE";
    private final Activity activity;
    /**
     * Receives selection, mode and close events; openMatch, showResult, reset and setSearchMode
     * call it without a null check.
     */
    private Listener listener;
    /**
     * Saved and restored with the activity state under STATE_SEARCH_MODE.
     */
    private boolean searchMode;
    private CurrentDocument currentDocument;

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

    /** Searches the open version, the versions on the device (the desk) or the library. */
    public void search(String query, SearchQuery.SearchType type, SearchQuery.Target target) {
        ReaderCallbacks.NavigationListener reader = (ReaderCallbacks.NavigationListener) activity;
        // Kept so the results can show where the search began, until reset clears it.
        currentDocument = new CurrentDocument(reader.getVersion(), reader.getCurrentDocumentPage());
        // Target VERSION searches only the open version. Any other target passes the offline
        // versions, which the service searches locally and ignores for LIBRARY.
        App.getSearchService().search(new SearchQuery(query, type, target), target == SearchQuery.Target.VERSION
                ? Collections.singletonList(reader.getVersion()) : App.getLocalLibrary().getOfflineVersions());
    }

    /** Leads the reader to the match's first page and marks the hits; the dialog closes unless keepDialog. */
    public void openMatch(SearchMatch match, boolean keepDialog) {
        // Uses the first page in the match's list; a local match always has one, since the service
        // keeps only versions with hits. The 1-based page goes into SearchResult unchanged.
        listener.onResultSelected(new SearchResult(match.getVersionId(), match.getPages().get(0)));
        setSearchMode(true);
        if (!keepDialog) {
            listener.onClosed();
        }
    }

    /** Shows a result opened from outside the reader; fromSearch also leads the reader to it. */
    public void showResult(SearchResult result, boolean fromSearch) {
        if (fromSearch) {
            listener.onResultSelected(result);
        }
        // Hits are shown only while a search exists, so a result opened with no current search
        // leaves search mode off.
        setSearchMode(getQuery() != null);
    }

    /** The matches of the current search; empty until it succeeded. */
    public List<SearchMatch> getMatches() {
        SearchTask task = App.getSearchService().getCurrentSearch();
        // No current search yields an empty list rather than null.
        return task != null ? task.getMatches() : new ArrayList<>();
    }

    /** The last query, or null. */
    public SearchQuery getQuery() {
        SearchTask task = App.getSearchService().getCurrentSearch();
        return task != null ? task.getQuery() : null;
    }

    public SearchQuery.Target getTarget() {
        // With no search, the target defaults to VERSION, the open version.
        return getQuery() != null ? getQuery().getTarget() : SearchQuery.Target.VERSION;
    }

    /** The version the search started from and its page, or null. */
    public CurrentDocument getCurrentDocument() {
        return currentDocument;
    }

    /** Whether the reader shows search hits. */
    public boolean isSearchMode() {
        return searchMode;
    }

    /** The words of a page that the current search finds, while the reader shows hits. */
    public List<Word> findHits(PageData page) {
        List<Word> hits = new ArrayList<>();
        if (searchMode && getQuery() != null) {
            // A Matcher is built on each call from the current query. Its indices point into
            // page.getWords(), so the hits are those Word objects.
            for (int i : new SearchService.Matcher(getQuery()).find(page.getWords())) {
                hits.add(page.getWords().get(i));
            }
        }
        return hits;
    }

    public void onPageChanged() {
        // Every PDFFragment the activity shows is asked to redraw its hits.
        for (PDFFragment page : ((ReaderActivity) activity).getPdfFragments()) {
            page.showSearchHits();
        }
    }

    /** Ends the search: its hits are no longer shown. */
    public void reset() {
        // Clearing the service makes getQuery return null, so findHits yields no hits from then
        // on.
        App.getSearchService().clear();
        currentDocument = null;
        setSearchMode(false);
    }

    /**
     * The listener hears only real changes, but pages are redrawn every time, since opening
     * another match with the mode already on can change which hits show.
     */
    private void setSearchMode(boolean searchMode) {
        if (this.searchMode != searchMode) {
            this.searchMode = searchMode;
            listener.onModeChanged(searchMode);
        }
        onPageChanged();
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_SEARCH_MODE, searchMode);
    }

    public void restoreState(Bundle savedInstanceState) {
        // Sets the flag directly: the listener is not told and no pages are redrawn.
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
