/*
 * Checks how the library list reacts to its search box, sort dialog and mode buttons, comparing
 * the shown titles with the base class's TITLES in order. Every change is followed by idle and
 * layout, so the RecyclerView has bound its new rows before they are read. Sort rules come back
 * from DeviceUtils as one int and are read through SortRules.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import unnamed.DeviceUtils;
import unnamed.SortRules;

/**
 * The library list: the search box filters it by title, the sort dialog stores its rules and the
 * list follows them when it closes, and the grid/list radio buttons show the mode in use.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryListTest extends AppTestCase {
    /**
     * The three catalog titles by their index in TITLES, which is also the list's starting order.
     */
    private static final String HANDBOOK = TITLES.get(0);
    private static final String CODE = TITLES.get(1);
    private static final String REVIEW = TITLES.get(2);

    @Test
    public void searchFiltersByTitleAndClearingShowsAll() throws Exception {
        LibraryActivity library = startLibrary();
        RecyclerView list = library.findViewById(R.id.activity_library_grid);
        EditText search = library.findViewById(R.id.activity_library_search_input);

        // The query carries surrounding spaces and lower case, yet exactly the commentary is
        // shown, so the filter ignores both.
        search.setText(" code ");
        idle();
        layout(list);
        assertEquals(List.of(CODE), shownTitles(list));

        // An empty query brings back the whole list in its original order, not just the same set
        // of titles.
        search.setText("");
        idle();
        layout(list);
        assertEquals(TITLES, shownTitles(list));
    }

    @Test
    public void sortDialogStoresItsRulesAndTheListFollowsWhenItCloses() throws Exception {
        LibraryActivity library = startLibrary();
        RecyclerView list = library.findViewById(R.id.activity_library_grid);

        library.findViewById(R.id.library_sort).performClick();
        idle();
        // Choosing title descending and turning on the available switch save the rules at once,
        // before the dialog closes.
        shownDialog().findViewById(R.id.fragment_dialog_sort_common_rule_title_dsc).performClick();
        shownDialog().findViewById(R.id.fragment_dialog_sort_available_rule_switch).performClick();
        // All rules are packed into one int; SortRules reads the common rule, here 2, and each
        // flag from it.
        int rules = DeviceUtils.getSortRules();
        assertEquals(2, SortRules.getCommonRule(rules));
        assertTrue(SortRules.isAvailableRule(rules));
        assertFalse(SortRules.isDownloadRule(rules));
        // Nothing moves while the dialog is open.
        assertEquals(TITLES, shownTitles(list));

        // Only the back button applies the saved rules to the list, so the new order is waited for
        // after it.
        shownDialog().findViewById(R.id.fragment_dialog_sort_back).performClick();
        // The trial-readable document leads under its header; title descending within each group.
        waitFor(() -> shownTitles(list).equals(List.of(CODE, REVIEW, HANDBOOK)));
        // Both group headers appear as rows of the list, found by their text among its children.
        assertTrue(findText(list, library.getString(R.string.library_header_available)) != null);
        assertTrue(findText(list, library.getString(R.string.library_header_not_available)) != null);
    }

    @Test
    public void theCheckedModeButtonFollowsTheModeInUse() throws Exception {
        LibraryActivity library = startLibrary();
        RadioButton grid = library.getActionBar().getCustomView().findViewById(R.id.activity_library_mode_grid);
        RadioButton listMode = library.getActionBar().getCustomView().findViewById(R.id.activity_library_mode_list);
        assertTrue(listMode.isChecked());
        assertFalse(grid.isChecked());

        // The two buttons act as one group: checking grid unchecks list.
        grid.performClick();
        idle();
        assertTrue(grid.isChecked());
        assertFalse(listMode.isChecked());
    }
}
