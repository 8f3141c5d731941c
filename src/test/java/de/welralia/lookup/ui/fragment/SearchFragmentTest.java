/*
 * Robolectric tests for the reader's search fragment, run with versions 2002 and 2004 downloaded
 * and the reader open on 2002. Helpers open the fragment by its tag, pick a target in its spinner,
 * and type and submit text. Other helpers read the result rows, open a row, and report the
 * reader's page with its marked words. Web-search buttons are checked through the `VIEW` intents
 * they start. `find` skips the UI and runs `SearchService.Matcher` straight over the words of
 * pages 0 to 2 of version 2002 to test the expression syntax.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.LocalHtmlActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.SearchService;
import unnamed.SearchTargetAdapter;
import unnamed.SearchTask;

/**
 * The reader's search in the owned "Fire Safety Handbook" (version 2002), with the owned journal
 * (version 2004) on the device too: in the open version, on the desk or in the library (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest extends AppTestCase {
    private ReaderActivity activity;
    /**
     * `openSearch` reassigns this field each time, so the helpers always read the fragment view
     * that is showing now.
     */
    private View search;

    @Before
    public void openHandbook() throws Exception {
        startLibrary();
        putOwnedDownload(2004);
        putOwnedDownload(2002);
        activity = openReader(2002);
    }

    private void openSearch() {
        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_search).performClick();
        idle();
        search = activity.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
        // Laying out the fragment gives its views real sizes; the touch in `slips` aims at
        // `input.getWidth() - 2` and needs a width.
        layout(search);
    }

    private void target(SearchTargetAdapter.Item item) {
        Spinner spinner = search.findViewById(R.id.search_target);
        // `getPosition` maps a target item to its spinner row. A `Spinner` reports a new selection
        // during layout, so the layout and idle steps let the fragment see the change.
        spinner.setSelection(((SearchTargetAdapter) spinner.getAdapter()).getPosition(item));
        layout(spinner);
        idle();
    }

    private EditText input(String text) {
        EditText input = search.findViewById(R.id.search_input);
        input.setText(text);
        return input;
    }

    /** Types and submits the text; the result rows once they show. */
    private List<String> search(String text) throws InterruptedException {
        // Sending `IME_ACTION_SEARCH` stands for pressing the keyboard's search key.
        input(text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return results();
    }

    private List<String> results() throws InterruptedException {
        // A visible header marks that a search has finished. The list itself may stay hidden, and
        // then the loop adds nothing and returns an empty list.
        waitFor(() -> search.findViewById(R.id.search_results_header).getVisibility() == View.VISIBLE);
        ListView list = search.findViewById(R.id.search_results);
        List<String> rows = new ArrayList<>();
        // The loop stops one short of `getCount`, so the adapter's last row is never read as a
        // result; with a count of 2, only row 0 is returned.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount() - 1; i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private void openResult(int row) {
        ((ListView) search.findViewById(R.id.search_results)).performItemClick(null, row, row);
        idle();
    }

    /** The reader's page (0-based) and the words marked on it. */
    private String shownHits() throws InterruptedException {
        // The pager loads the page asynchronously, so the wait holds until the current fragment
        // has page data and its hits can be read.
        waitFor(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getPageData() != null);
        List<String> words = new ArrayList<>();
        for (Word word : activity.getCurrentFragment().getSearchHits()) words.add(word.getText());
        // The pager index is 0-based: "2 [detectors]" means the third page, listed as page 3 in
        // the result rows.
        return ((ViewPager2) activity.findViewById(R.id.activity_reader_pager)).getCurrentItem() + " " + words;
    }

    private Uri webSearch(int button) {
        search.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void searchesTheVersionTheDeskAndTheLibraryAndOpensTheResultPage() throws Exception {
        openSearch();
        // The target spinner's first layout starts no search of the empty input.
        assertNull(App.getSearchService().getCurrentSearch());
        assertEquals(List.of("Fire Safety Handbook (2024 Edition): pages 3, 1 hits"), search("detectors"));
        assertEquals("1 hits in 1 documents",
                ((TextView) search.findViewById(R.id.search_results_overview)).getText().toString());
        assertEquals("https://www.google.com/search?q=detectors", webSearch(R.id.search_google).toString());
        assertEquals("https://en.wikipedia.org/wiki/Special:Search?search=detectors",
                webSearch(R.id.search_wikipedia).toString());
        search.findViewById(R.id.search_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalHtmlActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("EXTRA_CONTENT_TYPE", -1));
        openResult(0);
        // Opening the only row moves the reader to index 2 with the hit marked. No dialog appears
        // because the hit lies in the open version.
        assertEquals("2 [detectors]", shownHits());
        assertNull(shownDialog());

        openSearch();
        // The desk target covers both downloaded versions, so "fire" yields one row each for 2002
        // and 2004.
        target(SearchTargetAdapter.Item.DESKTOP);
        assertEquals(List.of("Fire Safety Handbook (2024 Edition): pages 1, 2, 2 hits",
                "Fire Prevention Review (Issue 2/2024): pages 1, 2, 2 hits"), search("fire"));
        // The library target finds "Building Code", which is not among the downloads.
        target(SearchTargetAdapter.Item.LIBRARY);
        assertEquals(List.of("Building Code (Supplement 12): pages 2, 2 hits"), search("walls"));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline. Submitting then shows the offline
        // text and starts no search, as `assertSame` shows. The old network info is put back
        // afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SearchTask before = App.getSearchService().getCurrentSearch();
        input("exits").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), activity.getString(R.string.offline)));
        assertSame(before, App.getSearchService().getCurrentSearch());
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /** The pages (1-based) of the handbook that an expression finds, with the words found. */
    private static List<String> find(String expression) {
        // The matcher is built from an expression query aimed at one version, with no fragment or
        // service task involved.
        SearchService.Matcher matcher = new SearchService.Matcher(
                new SearchQuery(expression, SearchQuery.SearchType.EXPRESSION, SearchQuery.Target.VERSION));
        List<String> found = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            PageData data = App.getDataManager().loadPageData(2002, page);
            data.parseWordsData();
            List<String> hits = new ArrayList<>();
            // `find` returns indexes into the page's word list. Mapping them back keeps the words'
            // own casing and punctuation, as in "foam,".
            for (int i : matcher.find(data.getWords())) hits.add(data.getWords().get(i).getText());
            // `page + 1 + " "` adds the numbers before joining the text, so page 0 is written as
            // "1 Fire".
            if (!hits.isEmpty()) found.add(page + 1 + " " + String.join(" ", hits));
        }
        return found;
    }

    @Test
    public void expressionsJoinWordsPhrasesAndGroups() {
        assertEquals(List.of("1 Fire", "2 Fire"), find("fire"));
        // `&&` with `!` and the words `AND NOT` give the same result: page 2, which has "foam",
        // drops out.
        assertEquals(List.of("1 Fire"), find("fire && !foam"));
        assertEquals(List.of("1 Fire"), find("fire AND NOT foam"));
        assertEquals(List.of("2 Fire foam,"), find("fire foam"));
        assertEquals(List.of("2 powder", "3 Smoke detectors"),
                find("\"smoke detectors\" || (powder && !\"detectors smoke\")"));
        // In "detect?r*", `?` stands for one character and `*` for the rest of the word, so both
        // "detectors" and "detector" match on page 3.
        assertEquals(List.of("3 detectors detector"), find("detect?r*"));
        assertEquals(List.of("1 Safety"), find("+safety~ ^2 || (water && smoke)"));
        // A negation alone finds no words, so the result is empty.
        assertEquals(List.of(), find("!fire"));
    }

    @Test
    public void recentQueriesAreStoredNewestFirstOnce() throws Exception {
        openSearch();
        search("smoke");
        search("escape");
        search("smoke");
        // Clearing the input, dropping focus and focusing it again brings up the recent-query list
        // for the empty field.
        input("").clearFocus();
        search.findViewById(R.id.search_input).requestFocus();
        idle();
        ListView recent = search.findViewById(R.id.search_recent_queries);
        assertEquals(View.VISIBLE, recent.getVisibility());
        List<String> stored = new ArrayList<>();
        for (SearchQuery query : App.getDatabase().getRecentQueries()) stored.add(query.getQueryString());
        // The searches "smoke", "escape", "smoke" store only two entries: the repeat moves "smoke"
        // to the front instead of adding a row.
        assertEquals(List.of("smoke", "escape"), stored);
        assertEquals(2, recent.getAdapter().getCount());

        // Row 1 is "escape". Running it again moves it to the front, as the next assertion shows.
        recent.performItemClick(null, 1, 1);
        assertEquals(List.of("Fire Safety Handbook (2024 Edition): pages 1, 1 hits"), results());
        assertEquals("escape", App.getDatabase().getRecentQueries().get(0).getQueryString());
    }

    /** Slips in the first commit: the input's search icon, the unencoded web queries, the chosen version ignored. */
    @Test
    public void slips() throws Exception {
        openSearch();
        EditText input = input("walls");
        // An `ACTION_UP` two pixels inside the input's right edge lands on the end drawable and
        // submits the text.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, input.getWidth() - 2, 5, 0));
        SearchTask submitted = App.getSearchService().getCurrentSearch();
        assertEquals("walls", submitted.getQuery().getQueryString());
        // "walls" has no hits in the open handbook, so no rows are returned.
        assertEquals(List.of(), results());
        input.setCompoundDrawables(null, null, null, null);
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, input.getWidth() - 2, 5, 0));
        // With the drawables removed, the same touch starts no new search, and the current search
        // stays the same object.
        assertSame(submitted, App.getSearchService().getCurrentSearch());

        search.findViewById(R.id.search_types).performClick();
        String text = "fire || \"a&b #1+%\"";
        assertEquals(List.of("Fire Safety Handbook (2024 Edition): pages 1, 2, 2 hits"), search(text));
        // `getQueryParameter` decodes the URL, so getting the raw text back with its `&`, `#`, `+`
        // and `%` shows that each character was encoded in the link.
        assertEquals(text, webSearch(R.id.search_google).getQueryParameter("q"));
        assertEquals(text, webSearch(R.id.search_wikipedia).getQueryParameter("search"));

        // A library hit in the 2023 edition, which is not on the device, opens in the 2024 one.
        target(SearchTargetAdapter.Item.LIBRARY);
        assertEquals(List.of("Fire Safety Handbook (2023 Edition): pages 3, 2 hits",
                "Fire Safety Handbook (2024 Edition): pages 3, 2 hits"), search("\"smoke detectors\" || co? && !foam"));
        openResult(0);
        ((AlertDialog) shownDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(2002, activity.getVersion().getVersionId());
        assertEquals("2 [Smoke, detectors]", shownHits());
    }
}
