/*
 * Covers bookmarks from the reader's bookmark checkbox through the administration list and back to
 * the reader, and tests the rules of AnnotationStore and the repository directly. A listener,
 * added before each test and removed after it, collects the version id of every change event, so
 * the store tests can check which calls report a change. In the reader flow, the checkbox reflects
 * whether the pager's current item has a bookmark. Picking a bookmark in administration returns a
 * result that moves the pager to it.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import unnamed.AnnotationItem;
import unnamed.AnnotationEvents;
import unnamed.AnnotationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks set in the reader's bar, listed, noted, deleted and opened in administration; the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends AppTestCase {
    /** The version ids of the store's change events. */
    private final List<Long> changed = new ArrayList<>();
    /**
     * Adds each event's version id to changed.
     */
    private final AnnotationEvents.Listener listener = changed::add;

    @Before
    public void listen() {
        AnnotationEvents.addListener(listener);
    }

    @After
    public void stopListening() {
        AnnotationEvents.removeListener(listener);
    }

    /**
     * Lays the list out first so its rows exist; row is a child index and so matches a position
     * only while all rows are on screen.
     */
    private static TextView rowText(ListView list, int row, int id) {
        layout(list);
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void bookmarksAreSetListedNotedDeletedAndOpened() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        CheckBox bar = activity.findViewById(R.id.reader_bookmark);
        ViewPager2 pager = activity.findViewById(R.id.activity_reader_pager);

        // Two taps set and then clear a bookmark on the first item, leaving the store empty.
        bar.performClick();
        assertTrue(bar.isChecked());
        bar.performClick();
        assertFalse(bar.isChecked());
        assertTrue(AnnotationStore.getBookmarks(2002).isEmpty());
        // The third tap bookmarks item 0; on item 2 the checkbox starts unchecked and the next tap
        // bookmarks it; back on item 0 the checkbox reads checked again.
        bar.performClick();
        pager.setCurrentItem(2, false);
        idle();
        assertFalse(bar.isChecked());
        bar.performClick();
        pager.setCurrentItem(0, false);
        idle();
        assertTrue(bar.isChecked());

        activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_admin).performClick();
        ShadowActivity.IntentForResult adminStart = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<AdministrationActivity> adminController =
                Robolectric.buildActivity(AdministrationActivity.class, adminStart.intent).setup();
        Activity admin = adminController.get();
        admin.findViewById(R.id.administration_bookmarks).performClick();
        idle();
        // The <fragment> tag gives the list its own id.
        ListView list = admin.findViewById(R.id.activity_administration_fragment_bookmarks);
        // The list holds both bookmarks, with the one on item 2 shown in the second row as "Page
        // 3".
        assertEquals(2, list.getCount());
        assertEquals("Page 3", rowText(list, 1, R.id.item_bookmark_page).getText().toString());

        // A long click opens the note dialog; the padded text is applied and shown trimmed.
        list.getChildAt(1).performLongClick();
        idle();
        ((EditText) shownDialog().findViewById(R.id.fragment_bookmark_edit_text)).setText(" Exit stairs ");
        shownDialog().findViewById(R.id.btn_apply).performClick();
        idle();
        assertEquals("Exit stairs", rowText(list, 1, R.id.item_bookmark_note).getText().toString());

        // Deleting the first row asks for confirmation first; afterwards one row remains.
        list.getChildAt(0).findViewById(R.id.item_bookmark_delete).performClick();
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        assertEquals(1, list.getCount());

        // The store keeps only the item 2 bookmark, whose note is the content of its first
        // attachment.
        List<AnnotationItem> stored = AnnotationStore.getBookmarks(2002);
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getPage());
        assertEquals("Exit stairs", stored.get(0).getAttachments().get(0).getContent().getNote());

        // Picking the row finishes administration with a result; receiveResult hands it back to
        // the reader, which moves the pager to item 2, where the checkbox shows the bookmark.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(admin.isFinishing());
        adminController.pause().stop().destroy();
        shadowOf(activity).receiveResult(adminStart.intent, shadowOf(admin).getResultCode(), shadowOf(admin).getResultIntent());
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(bar.isChecked());
    }

    @Test
    public void storeLoadsOnlyLiveAnnotationsOfTheTypesAndPageAskedFor() throws Exception {
        startLibrary();
        // Stored here: a green Mark on pages 1 to 2 of 2002, a Bookmark on page 0 of 2002, a
        // Bookmark for 2001, and an Underline on page 2 of 2002 that is then deleted.
        Annotation mark = new Annotation(2002, Annotation.AnnotationType.Mark, 1, 2);
        mark.setColor(Annotation.AnnotationColor.Green);
        storeAnnotation(mark, "escape route", "check");
        AnnotationStore.add(new Annotation(2002, Annotation.AnnotationType.Bookmark, 0, 0), null, null);
        AnnotationStore.add(new Annotation(2001, Annotation.AnnotationType.Bookmark, 2, 2), null, null);
        Annotation deleted = new Annotation(2002, Annotation.AnnotationType.Underline, 2, 2);
        AnnotationStore.add(deleted, new AnnotationPlace(2, 2, "door"), null);
        AnnotationStore.delete(2002, deleted);
        // Five events arrive in call order, each carrying its version, with the 2001 bookmark's
        // event in third place.
        assertEquals(List.of(2002L, 2002L, 2001L, 2002L, 2002L), changed);

        // Only the mark is loaded for page 2: its range 1 to 2 covers the page, and the deleted
        // underline is skipped.
        List<AnnotationItem> onPage2 = AnnotationStore.load(2002, 2);
        assertEquals(1, onPage2.size());
        AnnotationItem item = onPage2.get(0);
        assertEquals(Annotation.AnnotationColor.Green, item.getAnnotation().getColor());
        assertEquals("escape route", item.getPlace().getAnnotatedText());
        assertEquals("check", item.getContent().getNote());
        assertTrue(item.isMarkable());
        // Loading page 0 with only Mark asked for finds nothing, because only a bookmark is there;
        // getAnnotations counts just the mark for 2002.
        assertTrue(AnnotationStore.load(2002, 0, Annotation.AnnotationType.Mark).isEmpty());
        assertEquals(1, AnnotationStore.getAnnotations(2002).size());
        // A bookmark is not markable, and its content carries the same update time as its
        // annotation.
        AnnotationItem bookmark = AnnotationStore.getBookmarks(2002).get(0);
        assertFalse(bookmark.isMarkable());
        assertEquals(bookmark.getAnnotation().getUpdateTime(), bookmark.getContent().getUpdateTime());
        // Deleting keeps the row, flagged both deleted and changed.
        Annotation stored = App.getDatabase().query(Annotation.class, "uuid = ?", deleted.getUuid()).get(0);
        assertTrue(stored.isDeleted() && stored.isChanged());
    }

    @Test
    public void contentChangesMarkTheirAnnotationChanged() throws Exception {
        startLibrary();
        AnnotationItem bookmark = AnnotationStore.add(new Annotation(2002, Annotation.AnnotationType.Bookmark, 1, 1), null, null);
        // The flag is cleared and saved and earlier events are dropped, so only the content calls
        // below are counted.
        bookmark.getAnnotation().setChanged(false);
        App.getDatabase().saveFields(bookmark.getAnnotation(), "is_changed");
        changed.clear();

        AnnotationContent content = new AnnotationContent();
        content.setAnnotationUuid(bookmark.getAnnotation().getUuid());
        // Inserting and then updating content through the repository each report a change for
        // 2002, and together they leave the bookmark flagged changed.
        App.getRepository().insertAnnotationContent(content);
        content.setNote("second exit");
        App.getRepository().updateAnnotationContent(content);

        List<AnnotationContent> contents = App.getRepository().findAnnotationContents(bookmark.getAnnotation().getUuid());
        // The update changes the one content row rather than adding a second.
        assertEquals(1, contents.size());
        assertEquals("second exit", contents.get(0).getNote());
        assertEquals(List.of(2002L, 2002L), changed);
        assertTrue(AnnotationStore.getBookmarks(2002).get(0).getAnnotation().isChanged());
    }
}
