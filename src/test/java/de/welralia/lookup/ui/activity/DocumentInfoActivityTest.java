/*
 * Robolectric tests of the document info screen, each opened from the first library title's info
 * button so the activity gets the intent the library built. Store changes go through the base
 * class's store helper, either before the activity is built or between its stop and restart, and
 * version rows are read by index from the versions list. Clicks whose work is posted are followed
 * by idle or waitFor before the next check.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.fragment.DocumentCategoriesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The document info, opened from the library item's info button: metadata, cover, description and
 * versions; share, categories, desk, delete all and back; a downloaded version's row opens the
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentInfoActivityTest extends AppTestCase {
    /** Its versions are 2001 and 2002. */
    private static final String HANDBOOK = TITLES.get(0);

    /**
     * Returns the controller, not the activity, so a test can drive pause, stop, restart and
     * resume; setup runs the activity through resume.
     */
    private ActivityController<DocumentInfoActivity> openInfo() throws InterruptedException {
        LibraryActivity library = startLibrary();
        itemView(library, HANDBOOK).findViewById(R.id.grid_item_library_info).performClick();
        return Robolectric.buildActivity(DocumentInfoActivity.class, shadowOf(library).getNextStartedActivity()).setup();
    }

    /** The version list's rows, newest first. */
    private static View row(DocumentInfoActivity info, int index) {
        // Takes the list's direct child, so index 0 for HANDBOOK is 2002 while both versions
        // belong to it and 2001 once 2002 leaves.
        return ((ViewGroup) info.findViewById(R.id.activity_document_info_versions_list)).getChildAt(index);
    }

    /**
     * Casts without a check, so the view passed must be a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void showsTheDocumentItsButtonsWorkAndADownloadedVersionRowOpensTheReader() throws Exception {
        DocumentInfoActivity info = openInfo().get();
        assertEquals(HANDBOOK, text(info.findViewById(R.id.document_title)));
        assertEquals("Practical guide to escape routes, extinguishers and smoke detectors.",
                text(info.findViewById(R.id.activity_document_info_description)));
        assertEquals(2, ((ViewGroup) info.findViewById(R.id.activity_document_info_versions_list)).getChildCount());
        assertTrue(text(row(info, 0).findViewById(R.id.list_item_version_description)).startsWith("2024 Edition"));
        // The cover appears later than the other fields, so it is polled instead of checked at
        // once.
        waitFor(() -> ((ImageView) info.findViewById(R.id.activity_document_info_cover)).getDrawable() != null);

        info.getActionBar().getCustomView().findViewById(R.id.actionbar_document_info_share).performClick();
        // The share button starts a chooser, and the shared intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(HANDBOOK));
        info.findViewById(R.id.activity_document_info_category).performClick();
        idle();
        assertNotNull(info.getSupportFragmentManager().findFragmentByTag(DocumentCategoriesFragment.TAG));

        store("{versionId: 2002, isOwner: true, isDownloaded: true}", "is_owner", "is_downloaded");
        // Once 2002 is stored as owned and downloaded, the first row's cover opens the reader on
        // it.
        row(info, 0).findViewById(R.id.list_item_version_cover).performClick();
        Intent reader = shadowOf(info).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(2002, reader.getLongExtra("EXTRA_VERSION_ID", -1));

        // Opening put it on the desk; the desk button takes it off.
        TextView desk = info.findViewById(R.id.activity_document_info_desk);
        waitFor(() -> desk.isShown() && desk.isSelected());
        desk.performClick();
        // Both the store and the button's selected state are polled, since each updates after the
        // click.
        waitFor(() -> !stored(2002).isOnDesk() && !desk.isSelected());

        assertTrue(info.findViewById(R.id.activity_document_info_delete).isShown());
        info.findViewById(R.id.activity_document_info_delete).performClick();
        // Delete asks first; only the positive button deletes, after which the delete button hides
        // because nothing is downloaded.
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        waitFor(() -> !stored(2002).isDownloaded() && !info.findViewById(R.id.activity_document_info_delete).isShown());

        info.getActionBar().getCustomView().findViewById(R.id.actionbar_document_info_back).performClick();
        // Back only finishes the activity; no next intent is checked.
        assertTrue(info.isFinishing());
    }

    /**
     * Moving both versions to document 0 after the intent is taken but before the screen is built
     * leaves the document with no versions, so share starts nothing.
     */
    @Test
    public void shareOfADocumentWithoutVersionsSharesNothing() throws Exception {
        LibraryActivity library = startLibrary();
        itemView(library, HANDBOOK).findViewById(R.id.grid_item_library_info).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        store("{versionId: 2001, documentId: 0}", "document_id");
        store("{versionId: 2002, documentId: 0}", "document_id");
        DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class, intent).setup().get();
        info.getActionBar().getCustomView().findViewById(R.id.actionbar_document_info_share).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    /**
     * Rows follow store changes made while the screen is stopped; restart and resume rebuild them.
     */
    @Test
    public void idleRowsShowNoReloadAndRowsFollowTheStoreAfterReturning() throws Exception {
        ActivityController<DocumentInfoActivity> screen = openInfo();
        DocumentInfoActivity info = screen.get();
        for (int i = 0; i < 2; i++) {
            // With no download running, no row shows the reload control.
            assertEquals(View.GONE, row(info, i).findViewById(R.id.list_item_version_reload).getVisibility());
        }

        // Downloaded while the reader was in front.
        screen.pause().stop();
        store("{versionId: 2002, isOwner: true, isDownloaded: true}", "is_owner", "is_downloaded");
        screen.restart().resume();
        // The desk control shows on the first row only after the row is rebound for the now
        // downloaded 2002.
        assertEquals(View.VISIBLE, row(info, 0).findViewById(R.id.list_item_version_desk).getVisibility());

        // The expanded first row, once it shows 2001 as 2002 left the document, is collapsed.
        row(info, 0).findViewById(R.id.list_item_version_more).performClick();
        View description = row(info, 0).findViewById(R.id.list_item_version_description);
        // The more button sets the description's height to MATCH_PARENT; WRAP_CONTENT later means
        // collapsed.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, description.getLayoutParams().height);
        screen.pause().stop();
        store("{versionId: 2002, documentId: 0}", "document_id");
        screen.restart().resume();
        // The same view object now shows 2001, so rows are rebound rather than recreated, and
        // rebinding resets the expanded height.
        assertTrue(text(description).startsWith("2023 Edition"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, description.getLayoutParams().height);
    }
}
