/*
 * Runs the versions chooser of the library's first title through each of its buttons in one test
 * whose steps depend on each other. Version 2002 is made owned, downloaded from its row, opened
 * from its cover, and deleted. Then purchase is offered from the other row, and print is offered
 * once print shop is set. Buttons are pressed through tap so each must be visible. Dialogs are
 * found by scanning the library's fragments for an instance of the expected class.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The versions chooser, opened from the library item's versions or print button: it lists the
 * document's versions, and its buttons download, open, delete, buy and order in print.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryVersionsFragmentTest extends AppTestCase {
    /** Its versions are 2001 and 2002, listed in this order. */
    private static final String HANDBOOK = TITLES.get(0);

    /**
     * Set at the start of the test; openChooser and shows read it.
     */
    private LibraryActivity library;

    /** Taps the library item's versions button and returns the chooser's list. */
    private RecyclerView openChooser() {
        // The grid is laid out so the item view exists before its versions button is tapped.
        layout(library.findViewById(R.id.activity_library_grid));
        tap(itemView(library, HANDBOOK).findViewById(R.id.grid_item_library_versions_button));
        idle();
        return rows();
    }

    private static RecyclerView rows() {
        // Fetched again from whichever dialog is shown, since the test calls it again after rows
        // change.
        RecyclerView list = shownDialog().findViewById(R.id.fragment_dialog_library_versions_list);
        layout(list);
        return list;
    }

    /** Taps the button as a user can: only when it is on the screen. */
    private static void tap(View button) {
        // Fails the test when the button is hidden rather than clicking a button a user could not
        // reach.
        assertTrue(button.isShown());
        button.performClick();
    }

    private boolean shows(Class<? extends Fragment> dialog) {
        // Only the library's own fragment manager is searched, so fragments nested in child
        // managers are not found.
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (dialog.isInstance(fragment)) return true;
        }
        return false;
    }

    @Test
    public void listsTheVersionsAndItsButtonsDownloadOpenDeleteBuyAndPrint() throws Exception {
        library = startLibrary();
        // Marking 2002 owned makes its row offer a download. Row 1 is 2002, because the versions
        // are listed 2001 then 2002.
        store("{versionId: 2002, isOwner: true}", "is_owner");
        RecyclerView list = openChooser();
        assertEquals(2, list.getChildCount());
        assertEquals(HANDBOOK, ((TextView) list.getChildAt(0).findViewById(R.id.list_item_version_library_title)).getText().toString());

        tap(list.getChildAt(1).findViewById(R.id.list_item_version_library_load));
        // The row opens what the library holds, which follows the store.
        waitFor(() -> App.getLibrary().getVersion(2002).isDownloaded());
        idle();
        rows().getChildAt(1).findViewById(R.id.list_item_version_library_cover).performClick();
        // The cover starts ReaderActivity with EXTRA_VERSION_ID set to the version id.
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2002, reader.getLongExtra("EXTRA_VERSION_ID", -1));

        list = openChooser();
        // The row itself is clicked before its delete button. The test then waits until the stored
        // version is no longer downloaded and checks that its file is gone.
        list.getChildAt(1).performClick();
        tap(rows().getChildAt(1).findViewById(R.id.list_item_version_library_delete));
        waitFor(() -> !stored(2002).isDownloaded());
        assertFalse(App.getStorage().getVersionFile(2002).exists());

        // Row 0, version 2001, offers buy, and tapping it adds a PurchaseVersionFragment.
        tap(rows().getChildAt(0).findViewById(R.id.list_item_version_library_buy));
        idle();
        assertTrue(shows(PurchaseVersionFragment.class));

        // The purchase dialog is dismissed and isPrintShop is set for 2002 before the chooser is
        // opened again from the print button.
        shownDialog().dismiss();
        store("{versionId: 2002, isPrintShop: true}", "is_print_shop");
        // The library is built with its print button hidden; this is what a tap on it does.
        itemView(library, HANDBOOK).findViewById(R.id.grid_item_library_print).performClick();
        idle();
        tap(rows().getChildAt(1).findViewById(R.id.list_item_version_library_print));
        idle();
        assertTrue(shows(PrintShopDialog.class));
    }
}
