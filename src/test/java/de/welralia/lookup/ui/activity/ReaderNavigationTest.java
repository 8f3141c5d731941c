/*
 * Navigation tests for ReaderActivity on version 2002, which is opened fresh before each test.
 * Contents open as a dialog from the action bar and are read row by row from the laid-out
 * ListView. Links are reached either by tapping page coordinates or by passing a LinkInfo parsed
 * from JSON straight to onLinkClicked. Audio is observed through the shadows Robolectric creates
 * for each MediaPlayer. The media info and the create listener are registered before the reader
 * opens, so every player the reader creates is recorded.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.Gson;
import com.softproduct.mylbw.model.docinfo.LinkInfo;

import de.welralia.lookup.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import unnamed.LibraryItem;

/**
 * Moving about in the reader: the contents, the page's links and the audio of a media link, in the
 * owned "Fire Safety Handbook" (version 2002), whose first page links to page 3, a web page, the
 * app's link to version 2003, and the audio 7001, in rows 20 pt apart from 100 pt down.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderNavigationTest extends AppTestCase {
    /**
     * Holds every MediaPlayer shadow in creation order: get(0) is the first player the reader
     * made, and an empty list means none was created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ReaderActivity activity;
    private ViewPager2 pager;

    @Before
    public void openHandbook() throws Exception {
        // The stand-in serves the audio file; the shadowed MediaPlayer needs to be told what it is.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + "files/media-7001"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = openOwnedReader(2002);
        pager = activity.findViewById(R.id.activity_reader_pager);
    }

    private View bar(int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    /**
     * The dialog's ListView is laid out so its rows exist as children and can be read or clicked.
     */
    private ListView openContents() {
        bar(R.id.actionbar_reader_contents).performClick();
        idle();
        ListView list = shownDialog().findViewById(R.id.fragment_contents_contents);
        layout(list);
        return list;
    }

    /**
     * Reads only rows laid out as children, so the result reflects the rows shown rather than the
     * whole adapter.
     */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_toc_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Expanding or collapsing changes the rows, so the list is laid out again before it is read.
     */
    private static void toggle(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.list_item_toc_expand).performClick();
        idle();
        layout(list);
    }

    private void tapLink(String json) {
        // Gson accepts the unquoted keys and single-quoted strings used in these JSON literals.
        // Going straight to onLinkClicked skips hit-testing on the page.
        activity.onLinkClicked(new Gson().fromJson(json, LinkInfo.class));
        idle();
    }

    @Test
    public void contentsEntryJumpsAndLeavesAReturnEntry() {
        View returnButton = activity.findViewById(R.id.reader_return);
        assertFalse(returnButton.isEnabled());

        ListView list = openContents();
        assertEquals(List.of("Chapter 1: Escape routes", "Chapter 2: Fire extinguishers", "Chapter 3: Smoke detectors"),
                rows(list));
        // Expanding chapter 2 inserts its child entry as row 2.
        toggle(list, 1);
        assertEquals("Water, foam and powder", rows(list).get(2));
        // Clicking that child entry jumps to pager index 1, closes the dialog and leaves a return
        // entry.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();

        assertNull(shownDialog());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(returnButton.isEnabled());
        returnButton.performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tappedLinksJumpOpenTheWebTheAppsDocumentAndNoticeMediaAndOtherTapsToggleTheBars() {
        // Link rows are 20 pt apart starting at 100 pt, so y 107, 127, 147 and 167 hit the first
        // to fourth links. y 300 hits no link and toggles the bars.
        tapPage(activity, 150, 300);
        assertFalse(activity.getActionBar().isShowing());
        tapPage(activity, 150, 107);
        // The first link points at page 3, which is pager index 2.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.reader_return).isEnabled());
        pager.setCurrentItem(0, false);
        idle();

        tapPage(activity, 150, 127);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/fire-safety", web.getDataString());

        tapPage(activity, 150, 147);
        Intent info = shadowOf(activity).getNextStartedActivity();
        // The app link carries the LibraryItem of version 2003 to the document screen.
        LibraryItem item = info.getParcelableExtra("EXTRA_LIBRARY_ITEM");
        assertEquals(2003, item.getItemId());
        DocumentInfoActivity document = Robolectric.buildActivity(DocumentInfoActivity.class, info).setup().get();
        assertNotNull(findText(document.getWindow().getDecorView(), "Building Code Commentary"));

        tapPage(activity, 150, 167);
        // The media link shows a warning dialog, while the audio itself starts once the dialog is
        // closed.
        assertNotNull(findText(shownDialog().getWindow().getDecorView(),
                activity.getString(R.string.embedded_media_disabled_dialog_warning)));
    }

    @Test
    public void audioOfAMediaLinkPlaysPausesAndStopsOnAPageChange() throws Exception {
        View audio = bar(R.id.actionbar_reader_audio);
        assertFalse(audio.isShown());

        tapPage(activity, 150, 167);
        shownDialog().dismiss();
        // Audio starts asynchronously, so the button is awaited before the player's state is
        // checked.
        waitFor(audio::isShown);
        assertTrue(audio.isActivated());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Each tap on the button toggles between PAUSED and STARTED and updates its activated
        // state.
        audio.performClick();
        assertFalse(audio.isActivated());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        audio.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        pager.setCurrentItem(1, false);
        idle();
        assertFalse(audio.isShown());
        // END is the shadow's state after release, so changing the page releases the player and
        // hides the button.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void contentsKeepTheExpandedEntriesAndCollapseNestedOnes() {
        ListView list = openContents();
        toggle(list, 1);
        shownDialog().dismiss();
        idle();

        // Opened again, the dialog shows the entries as they were left.
        list = openContents();
        // The expansion of chapter 2 survived closing the dialog: three chapters plus one child
        // give 4 rows.
        assertEquals(4, rows(list).size());
        toggle(list, 1);
        assertEquals(List.of("Chapter 1: Escape routes", "Chapter 2: Fire extinguishers", "Chapter 3: Smoke detectors"),
                rows(list));
        // Chapter 1 shows no expand control.
        assertFalse(list.getChildAt(0).findViewById(R.id.list_item_toc_expand).isShown());
    }

    @Test
    public void onlyKnownAppLinksAndAudioMediaAreHandledInTheApp() {
        // The app's web page of a version opens its document, as the lookup scheme does.
        tapLink("{url: '" + server.getBaseUrl() + "version/2003'}");
        LibraryItem item = shadowOf(activity).getNextStartedActivity().getParcelableExtra("EXTRA_LIBRARY_ITEM");
        // The version URL on the server opens version 2003's document, 1002, just as the lookup
        // scheme would.
        assertEquals(1002, item.getDocumentId());

        // An app link to a version the library lacks, or to no version, opens the library.
        for (String url : new String[] {"lookup://version/9999", "lookup://version/abc"}) {
            // An unknown id (9999) and a non-numeric id both fall back to the library.
            tapLink("{url: '" + url + "'}");
            assertEquals(LibraryActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Other pages of the server are no app pages.
        tapLink("{url: '" + server.getBaseUrl() + "files/version-2003.pdf'}");
        // A file URL on the same server is not an app page and leaves the app as an ACTION_VIEW
        // intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // A media link without audio in the content plays nothing.
        tapLink("{url: 'media://7002'}");
        // No media info was registered for 7002, and no player is created, so the audio button
        // stays hidden.
        assertFalse(bar(R.id.actionbar_reader_audio).isShown());
        assertTrue(players.isEmpty());
    }
}
