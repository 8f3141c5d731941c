/*
 * Robolectric tests of ReaderActivity over versions prepared through AppTestCase helpers: 2002 as
 * an owned download and 2003 as a trial fetched through the sync manager. Each test opens the
 * reader, then moves it by pager, seek bar, contents entries, taps and action-bar buttons. It
 * checks the page counter, the printed-page label, the stored last page and the dialogs shown.
 * Pager positions are zero-based, while the counter, the stored last page and the return entries
 * count from one. The trial test also runs AdministrationActivity and hands its result back to the
 * reader.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;
import de.welralia.lookup.ui.view.Spinner;
import unnamed.AnnotationStore;
import unnamed.ReturnButtonController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: a version opens at its last page or a requested one, with its title and the pages of
 * its download; swipe, seek bar, page marks, bars and back; the return button; the trial's limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest extends AppTestCase {

    /**
     * The cast assumes the id names a TextView in the reader's own layout.
     */
    private static String text(ReaderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The reader shows its title in a custom action-bar view, not in the action bar's default
     * title.
     */
    private static String title(ReaderActivity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_title))
                .getText().toString();
    }

    /** Waits for the notice with the message, and closes it. */
    private static void closeNotice(ReaderActivity activity, int message) {
        // idle runs first so the notice raised by the preceding action is showing. The message is
        // matched through its string resource, so the check follows whichever locale is
        // configured.
        idle();
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), activity.getString(message)));
        shownDialog().dismiss();
    }

    private static boolean visible(ReaderActivity activity, int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both read as not visible, and the parents'
        // visibility is not considered.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensAtTheLastPageReadOrTheRequestedOneWithTitleAndPageData() throws Exception {
        // The qualifier affects inflation that happens afterwards, so it is set before the library
        // and reader are started.
        RuntimeEnvironment.setQualifiers("w360dp"); // a phone
        LibraryActivity library = startLibrary();
        putOwnedDownload(2002);
        // The stored lastSeenPage of 3 is one-based, so the reader opens at pager index 2.
        store("{versionId: 2002, lastSeenPage: 3}", "last_seen_page");
        ReaderActivity activity = openReader(2002);
        ViewPager2 pager = activity.findViewById(R.id.activity_reader_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Fire Safety Handbook (2024)", title(activity));
        // The title and each button of the bar are wholly on the screen.
        ViewGroup bar = (ViewGroup) activity.getActionBar().getCustomView();
        Rect onScreen = new Rect();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            // A shown item passes only if its global visible rect is exactly as wide as the view
            // and the width is positive, so a button clipped at the screen edge fails. Items that
            // are not shown are skipped.
            assertTrue(!item.isShown() || item.getGlobalVisibleRect(onScreen) && onScreen.width() == item.getWidth() && item.getWidth() > 0);
        }
        assertEquals("3 of 3", text(activity, R.id.reader_pages_counter));
        // The printed label is independent of the position: the third page carries the printed
        // number 2.
        assertEquals("Printed page 2", text(activity, R.id.reader_page_label));
        assertEquals("Smoke", activity.getCurrentFragment().getPageData().getWords().get(2).getText());

        // The requested page is one-based and takes precedence over the stored page 3, so page 1
        // opens at pager index 0.
        ReaderActivity.startReaderAtPage(2002, 1, library);
        activity = startReader(shadowOf(library).getNextStartedActivity());
        pager = activity.findViewById(R.id.activity_reader_pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Printed page i", text(activity, R.id.reader_page_label));
        assertEquals("https://example.org/fire-safety",
                activity.getCurrentFragment().getPageData().getLinks().get(1).getUrl());
    }

    @Test
    public void swipeAndSeekBarMovePagesWithMarksTheLastPageIsSavedTapsToggleTheBarsBackOpensTheLibrary()
            throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        ViewPager2 pager = activity.findViewById(R.id.activity_reader_pager);
        assertEquals(0, pager.getCurrentItem());

        // A jump without smooth scrolling; the label is updated later, so the test waits for it.
        pager.setCurrentItem(1, false);
        waitFor(() -> "Printed page 1".equals(text(activity, R.id.reader_page_label)));
        assertEquals("2 of 3", text(activity, R.id.reader_pages_counter));
        assertTrue(visible(activity, R.id.reader_page_is_new));
        assertFalse(visible(activity, R.id.reader_page_deleted));
        // Pager index 1 is stored as last seen page 2.
        assertEquals(2, stored(2002).getLastSeenPage());
        pager.setCurrentItem(2, false);
        idle();
        assertFalse(visible(activity, R.id.reader_page_is_new));
        assertTrue(visible(activity, R.id.reader_page_deleted));
        assertEquals(3, stored(2002).getLastSeenPage());

        SeekBar seekBar = activity.findViewById(R.id.reader_pages_seekbar);
        // Moving the seek bar only previews the target: counter and label show page 1 while the
        // pager stays at index 2. onStopTrackingTouch, called by hand because no touch took place,
        // commits the jump and stores page 1.
        seekBar.setProgress(0);
        assertEquals("1 of 3", text(activity, R.id.reader_pages_counter));
        assertEquals("Printed page i", text(activity, R.id.reader_page_label));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, stored(2002).getLastSeenPage());

        // The first tap on the page hides the action bar and the seek bar, and a second tap shows
        // both again.
        activity.getCurrentFragment().getPdfView().performClick();
        idle();
        assertFalse(activity.getActionBar().isShowing());
        assertFalse(visible(activity, R.id.activity_reader_layout_seekbar));
        activity.getCurrentFragment().getPdfView().performClick();
        idle();
        assertTrue(activity.getActionBar().isShowing());
        assertTrue(visible(activity, R.id.activity_reader_layout_seekbar));

        // The right drawer, open when the screen restarts, opens again only once.
        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_right_drawer).performClick();
        // reader is the controller held by the shared test case. recreate rebuilds the activity,
        // so restarted is a new instance that must reopen the drawer from saved state.
        reader.recreate();
        ReaderActivity restarted = reader.get();
        assertTrue(restarted.getSlidingMenu().isSecondaryMenuShowing());
        // Back closes the restored drawer, and the pause and resume that follow must not open it a
        // second time.
        restarted.onBackPressed();
        reader.pause().resume();
        assertFalse(restarted.getSlidingMenu().isSecondaryMenuShowing());

        restarted.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_back).performClick();
        Intent library = shadowOf(restarted).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes the library that is brought back clear the reader above it
        // from the task.
        assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void returnButtonGoesBackAndKeepsFiveEntriesForAMinute() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        ViewPager2 pager = activity.findViewById(R.id.activity_reader_pager);
        View returnButton = activity.findViewById(R.id.reader_return);
        // No jump has happened yet, so the button starts disabled.
        assertFalse(returnButton.isEnabled());
        // A contents entry: chapter 3, on the third page.
        activity.onTocElementSelected(activity.getVersionInfo().getTocElements()[3]);
        idle();
        assertEquals(2, pager.getCurrentItem());
        returnButton.performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(returnButton.isEnabled());

        List<Integer> returned = new ArrayList<>();
        // A second controller on the same activity drives the same return button; its listener
        // only records the page of each return.
        ReturnButtonController controller = new ReturnButtonController(activity);
        controller.setListener((versionId, page) -> returned.add(page));
        // Pages 1 to 7 are pushed, then 7 again, yet six clicks return only 7, 6, 5, 4, 3. The
        // repeated 7 does not make a second entry, at most five entries are kept so 1 and 2 drop
        // out, and the sixth click finds nothing.
        for (int page = 1; page <= 7; page++) controller.pushEntry(2002, page);
        controller.pushEntry(2002, 7);
        for (int i = 0; i < 6; i++) returnButton.performClick();
        assertEquals(List.of(7, 6, 5, 4, 3), returned);
        assertFalse(returnButton.isEnabled());

        // Worked timing: an entry pushed now still enables the button after 59 s of main-looper
        // time and is gone at 60 s. A click after that adds nothing, so returned stays at 5 items.
        controller.pushEntry(2002, 1);
        ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(returnButton.isEnabled());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(returnButton.isEnabled());
        returnButton.performClick();
        assertEquals(5, returned.size());
    }

    @Test
    public void trialShowsItsPagesOnlyAndOffersThePurchaseForOthers() throws Exception {
        startLibrary();
        // The trial 2003 is downloaded through the sync manager and awaited before the reader is
        // opened.
        App.getSyncManager().startDownload(2003);
        waitFor(() -> App.getLibrary().getVersion(2003).isDownloaded());
        ReaderActivity activity = openReader(2003);
        ViewPager2 pager = activity.findViewById(R.id.activity_reader_pager);
        assertEquals("Building Code (trial)", title(activity));
        // Only the pages included in the trial appear in the pager, two here.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("1 of 2", text(activity, R.id.reader_pages_counter));
        assertEquals("Printed page i", text(activity, R.id.reader_page_label));

        // Part 2 is on a page outside the trial.
        JsonTOCElement part2 = activity.getVersionInfo().getTocElements()[1];
        // Part 2 lies on a page outside the trial, so the pager stays at index 0 and the purchase
        // dialog shows.
        activity.onTocElementSelected(part2);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), activity.getString(R.string.reader_buy_dialog)));
        shownDialog().dismiss();
        // The trial holds pages 1 and 3: the overview's page 2 stays there, page 3 opens in the reader.
        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_admin).performClick();
        Intent adminStart = shadowOf(activity).getNextStartedActivity();
        AdministrationActivity admin = Robolectric.buildActivity(AdministrationActivity.class, adminStart).setup().get();
        GridView grid = admin.findViewById(R.id.activity_administration_fragment_thumbnails);
        // The grid is laid out so its child views exist for the clicks.
        layout(grid);
        // Grid positions count every page of the version. Position 1 is page 2, outside the trial,
        // and leaves the administration screen open. Position 2 is page 3, the second trial page.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertFalse(admin.isFinishing());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // Robolectric does not deliver the result between separately built activities, so it is
        // handed to the reader explicitly; page 3 then shows at pager index 1.
        shadowOf(activity).receiveResult(adminStart, shadowOf(admin).getResultCode(), shadowOf(admin).getResultIntent());
        idle();
        assertEquals(1, pager.getCurrentItem());

        // Bookmarks and annotations (annotation mode, a text mark, a note) are not stored: the notice shows.
        activity.findViewById(R.id.reader_bookmark).performClick();
        closeNotice(activity, R.string.reader_buy_dialog_no_bookmarks);
        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_graphic_annotations_mode).performClick();
        closeNotice(activity, R.string.reader_buy_dialog_no_annotations);
        // Selecting the first word opens the reader's action mode, whose menu holds the mark
        // spinner and the notes item.
        activity.getCurrentFragment().selectWords(0, 0);
        idle();
        Menu bar = activity.getReaderCallbacks().getActionMode().getMenu();
        ((Spinner) bar.findItem(R.id.menu_mark).getActionView()).setSelection(1, false);
        closeNotice(activity, R.string.reader_buy_dialog_no_annotations);
        bar.performIdentifierAction(R.id.menu_notes, 0);
        closeNotice(activity, R.string.reader_buy_dialog_no_annotations);
        // Every shown dialog is closed afterwards, so no further dialog followed the notices.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // no sign-in hint either
        assertFalse(((CheckBox) activity.findViewById(R.id.reader_bookmark)).isChecked());
        // Nothing was written for version 2003.
        assertTrue(AnnotationStore.getAnnotations(2003).isEmpty() && AnnotationStore.getBookmarks(2003).isEmpty());

        // The buy button adds the purchase fragment under its tag.
        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_buy).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PurchaseVersionFragment.TAG));
    }
}
