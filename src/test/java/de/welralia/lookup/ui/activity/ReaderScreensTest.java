/*
 * Drives ReaderActivity under Robolectric and checks the screens it opens: read mode, the
 * administration overview and the sign-in hint. Each test opens the reader on owned version 2002
 * through AppTestCase helpers, presses action bar buttons with tap, and reads the intents the
 * reader starts from its shadow. openAdmin and returnFrom share adminStart, so openAdmin must run
 * before returnFrom. The result then goes back under the same intent that started the overview.
 * Read mode is built a second time from the same intent, which shows whether its text zoom
 * outlives the destroyed activity.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import unnamed.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The screens the reader opens on an owned download: read mode with its zoom, the administration
 * overview whose chosen page the reader opens, and the sign-in hint.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest extends AppTestCase {
    /**
     * Set by openAdmin and read by returnFrom, so it holds the intent of the most recent
     * start-for-result; returnFrom needs openAdmin to have run first.
     */
    private ShadowActivity.IntentForResult adminStart;

    /**
     * Clicks a view inside the custom action bar view, then calls idle so that work the click
     * posts can run before the caller asserts.
     */
    private static void tap(Activity activity, int barButton) {
        activity.getActionBar().getCustomView().findViewById(barButton).performClick();
        idle();
    }

    /**
     * Zero-based pager item, so the overview cell that shows "3" corresponds to item 2 here.
     */
    private static int currentPage(ReaderActivity activity) {
        return ((ViewPager2) activity.findViewById(R.id.activity_reader_pager)).getCurrentItem();
    }

    /** The administration screen that the reader's admin button starts for a result. */
    private AdministrationActivity openAdmin(ReaderActivity activity) {
        tap(activity, R.id.actionbar_reader_admin);
        // Takes the next start-for-result off the shadow's queue, so each call uses up one start.
        adminStart = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the administration screen from the reader's own intent, as the system would
        // launch it, and runs it up to resumed.
        return Robolectric.buildActivity(AdministrationActivity.class, adminStart.intent).setup().get();
    }

    /** Hands the administration screen's result to the reader, under the request it was started with. */
    private void returnFrom(AdministrationActivity admin, ReaderActivity activity) {
        // The code and data are whatever the administration screen set before finishing, so it
        // must have set its result before this is called.
        shadowOf(activity).receiveResult(adminStart.intent, shadowOf(admin).getResultCode(),
                shadowOf(admin).getResultIntent());
        idle();
    }

    /** Read mode started with the reader's intent, once it shows its page. */
    private static ActivityController<ReadModeActivity> readMode(Intent intent) throws InterruptedException {
        ActivityController<ReadModeActivity> readMode =
                Robolectric.buildActivity(ReadModeActivity.class, intent).setup();
        // The page HTML arrives later than setup, so the helper waits until the WebView shadow has
        // recorded a loadDataWithBaseURL call.
        waitFor(() -> shadowOf(webView(readMode.get())).getLastLoadDataWithBaseURL() != null);
        return readMode;
    }

    private static WebView webView(Activity readMode) {
        return readMode.findViewById(R.id.activity_reader_mode_web_view);
    }

    /**
     * Checks that read mode shows the page text and restores its zoom after being closed and
     * opened again.
     */
    @Test
    public void readModeShowsThePagesWordsAndKeepsItsZoom() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        tap(activity, R.id.actionbar_reader_read_mode);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<ReadModeActivity> readMode = readMode(intent);
        // data is the HTML passed to loadDataWithBaseURL; it is also the assertion message, so a
        // failure prints the whole page.
        String html = shadowOf(webView(readMode.get())).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Fire Safety Handbook 2024 Edition Chapter 1: Escape routes"));

        // Two steps in and one step out leave read mode one zoom step above its starting value.
        tap(readMode.get(), R.id.actionbar_read_mode_zoom_in);
        tap(readMode.get(), R.id.actionbar_read_mode_zoom_in);
        tap(readMode.get(), R.id.actionbar_read_mode_zoom_out);
        tap(readMode.get(), R.id.actionbar_read_mode_back);
        assertTrue(readMode.get().isFinishing());
        // Taking the controller through destroy means the next readMode call builds a new
        // instance, so the 125 must come from a stored zoom and not from the old WebView.
        readMode.pause().stop().destroy();
        assertEquals(125, webView(readMode(intent).get()).getSettings().getTextZoom());
    }

    /**
     * Checks that choosing a page in the overview grid makes the reader jump to that page.
     */
    @Test
    public void adminOverviewOpensTheChosenPageInTheReader() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        AdministrationActivity admin = openAdmin(activity);
        GridView grid = admin.findViewById(R.id.activity_administration_fragment_thumbnails);
        // The GridView has no child views until it is laid out, and layout is called here so that
        // getChildCount sees the three page cells.
        layout(grid);
        assertEquals(3, grid.getChildCount());
        // Cells show one-based page numbers: position 2 shows "3".
        assertEquals("3", ((TextView) grid.getChildAt(2)).getText().toString());

        // Choosing a cell makes the overview finish with a result for the reader.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertTrue(admin.isFinishing());
        returnFrom(admin, activity);
        assertEquals(2, currentPage(activity));
        // After a jump the return control is enabled; the ignored-result test below shows it stays
        // disabled when no jump happens.
        assertTrue(activity.findViewById(R.id.reader_return).isEnabled());
    }

    /**
     * Checks that the account hint can be switched off with its checkbox.
     */
    @Test
    public void signInHintCanBeTurnedOff() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        // What the reader runs when annotation editing starts (the page's editor is not there yet).
        activity.showAccountDialogIfNeeded();
        Dialog hint = shownDialog();
        assertTrue(findText(hint.getWindow().getDecorView(),
                activity.getString(R.string.reader_dialog_account_message)) != null);
        // The checkbox is ticked before the positive button, and the flag is read back through
        // DeviceUtils.
        hint.findViewById(R.id.dialog_alert_checkbox).performClick();
        hint.findViewById(R.id.dialog_alert_positive).performClick();
        assertFalse(DeviceUtils.isAccountDialogEnabled());
        activity.showAccountDialogIfNeeded();
        // With the flag off, a second call must show no dialog.
        assertNull(shownDialog());
    }

    @Test
    public void readModeZoomStaysBetween75And500Percent() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        tap(activity, R.id.actionbar_reader_read_mode);
        ReadModeActivity readMode = readMode(shadowOf(activity).getNextStartedActivity()).get();
        // Two steps down from a fresh start must already end at the 75 floor.
        tap(readMode, R.id.actionbar_read_mode_zoom_out);
        tap(readMode, R.id.actionbar_read_mode_zoom_out);
        assertEquals(75, webView(readMode).getSettings().getTextZoom());
        // If a step is the 25 points implied by the first test's 125, then 17 steps from 75 reach
        // 500, so the 18th step checks the ceiling.
        for (int i = 0; i < 18; i++) tap(readMode, R.id.actionbar_read_mode_zoom_in);
        assertEquals(500, webView(readMode).getSettings().getTextZoom());
    }

    /** Slip: an admin result page that the reader cannot show (-1) moved it to page 1 and left a return entry. */
    @Test
    public void adminResultOfAPageTheReaderCannotShowIsIgnored() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        // Stores a last-seen page for version 2002, so the reader opens away from item 0 and an
        // unwanted jump would change the page.
        store("{versionId: 2002, lastSeenPage: 2}", "last_seen_page");
        ReaderActivity activity = openReader(2002);
        assertEquals(1, currentPage(activity));
        AdministrationActivity admin = openAdmin(activity);
        // onOpenPage is called directly with -1, because no grid cell has that position.
        admin.onOpenPage(-1);
        returnFrom(admin, activity);
        // An ignored result leaves the page at 1 and the return control disabled.
        assertEquals(1, currentPage(activity));
        assertFalse(activity.findViewById(R.id.reader_return).isEnabled());
    }
}
