/*
 * Drives text selection on the reader's current PDFFragment and the action bar that comes with it.
 * It checks copy, search, note, share, group picking, every mark type and delete. bar reads the
 * action mode from the reader's callbacks, tap and pick drive its menu item or mark spinner, and
 * marks and drawn read results back from AnnotationStore and from a recording Canvas. The long
 * test depends on order, since each step starts from the selection and annotations the previous
 * step left. The note's yellow mark plus five picked marks make six stored annotations.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.search.SearchFragment;
import de.welralia.lookup.ui.view.Spinner;
import unnamed.AnnotationItem;
import unnamed.AnnotationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Text selected on a page: copied, searched, noted, shared, marked in each way, grouped and deleted. */
@RunWith(RobolectricTestRunner.class)
public class TextMarksTest extends AppTestCase {
    // Page 0 of version 2002: Fire Safety Handbook 2024 Edition Chapter 1: Escape routes

    private static ActionMode bar(ReaderActivity reader) {
        // Null while no selection bar is up, which the tests use to see that the bar has closed.
        return reader.getReaderCallbacks().getActionMode();
    }

    /** Taps the bar's item. */
    private static void tap(ReaderActivity reader, int id) {
        bar(reader).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Picks the mark at the position in the bar's spinner (1 yellow ... 6 crossed). */
    private static void pick(ReaderActivity reader, int position) {
        ((Spinner) bar(reader).getMenu().findItem(R.id.menu_mark).getActionView()).setSelection(position, false);
        // setSelection on the mark spinner, with animation off, triggers its listener, which marks
        // the selection; idle lets that work finish.
        idle();
    }

    /** What the page draws over its image, sorted: the colours of filled words, "line" for each line. */
    private static List<String> drawn(PDFFragment page) {
        List<String> drawn = new ArrayList<>();
        // A Canvas without a bitmap that only records calls: filled rects are stored as their
        // colour in hex and every line as "line"; stroked rects and all other draw calls are
        // ignored.
        page.getPdfView().draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL) drawn.add(Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                drawn.add("line");
            }
        });
        // Sorting removes any dependence on draw order, so the result can be compared with a fixed
        // list.
        Collections.sort(drawn);
        return drawn;
    }

    /** The stored marks of the version as "text: type colour", sorted. */
    private static List<String> marks(long versionId) {
        List<String> marks = new ArrayList<>();
        for (AnnotationItem mark : AnnotationStore.getAnnotations(versionId)) {
            Annotation annotation = mark.getAnnotation();
            // The colour is added only when it is not null, so the Crossed and Underline entries
            // carry none.
            marks.add(mark.getPlace().getAnnotatedText() + ": " + annotation.getType()
                    + (annotation.getColor() == null ? "" : " " + annotation.getColor()));
        }
        Collections.sort(marks);
        return marks;
    }

    /**
     * One long test that walks through every selection action on page 0.
     */
    @Test
    public void selectedTextIsCopiedSearchedNotedSharedMarkedEachWayGroupedAndDeleted() throws Exception {
        ReaderActivity reader = openOwnedReader(2002);
        PDFFragment page = reader.getCurrentFragment();

        // Word indexes are zero-based and inclusive: 0 to 2 selects "Fire Safety Handbook", as the
        // clipboard check shows.
        page.selectWords(0, 2);
        idle();
        assertEquals(true, reader.getUiState().isSet(2));
        tap(reader, R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Fire Safety Handbook", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Search closes the selection bar and puts the selected text into SearchFragment's input
        // field.
        tap(reader, R.id.menu_search);
        assertNull(bar(reader));
        SearchFragment search = (SearchFragment) reader.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        assertEquals("Fire Safety Handbook",
                ((EditText) search.requireView().findViewById(R.id.search_input)).getText().toString());
        search.dismiss();
        idle();

        // Note: the text is marked yellow, the sign-in hint comes first, then the note in the left drawer.
        page.selectWords(3, 4);
        tap(reader, R.id.menu_notes);
        // Dismissing the sign-in hint lets the note go on to the drawer.
        shownDialog().dismiss();
        idle();
        assertTrue(reader.getSlidingMenu().isMenuShowing());
        ((EditText) reader.findViewById(R.id.left_drawer_note)).setText("Check yearly");
        this.reader.pause().resume();
        // The noted text is the only annotation at this point, so index 0 is the note.
        AnnotationItem noted = AnnotationStore.getAnnotations(2002).get(0);
        assertEquals("Check yearly", AnnotationStore.findContents(noted.getAnnotation().getUuid()).get(0).getNote());

        // The selection is still "2024 Edition", and share wraps it in a chooser under
        // EXTRA_INTENT.
        tap(reader, R.id.menu_share);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals("2024 Edition", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        Group exits = new Group();
        exits.setName("Exits");
        App.getDatabase().save(exits);
        // First pass ticks Exits and confirms; second pass reopens the picker to see the tick
        // kept.
        for (int i = 0; i < 2; i++) {
            tap(reader, R.id.menu_annotation_group);
            Dialog picker = ((DialogFragment) reader.getSupportFragmentManager()
                    .findFragmentByTag("AnnotationGroupPickerFragment")).getDialog();
            RecyclerView groups = picker.findViewById(R.id.fragment_dialog_annotation_groups_list);
            // The RecyclerView creates its rows only after layout, which findText needs.
            layout(groups);
            CheckBox box = (CheckBox) findText(groups, "Exits");
            // Opened again, the picker shows the annotation's group ticked, and Yes keeps it.
            assertEquals(i == 1, box.isChecked());
            if (i == 0) box.performClick();
            picker.findViewById(R.id.fragment_dialog_annotation_groups_yes).performClick();
            idle();
        }
        // The group is stored on the first annotation, the one the note made.
        assertEquals(List.of(exits.getUuid()), AnnotationStore.getAnnotations(2002).get(0).getAnnotation().getGroupUuids());
        // Clears the selection so that the loop starts a new bar for each word.
        reader.getReaderCallbacks().dismissSelection();
        idle();

        // Each word gets spinner position i + 2: Chapter 2 green, "1:" 3 red, Escape 4 blue,
        // routes 5 underline, Fire 6 crossed, matching the expected list below.
        int[] words = {5, 6, 7, 8, 0};
        for (int i = 0; i < words.length; i++) {
            page.selectWords(words[i], words[i]);
            idle();
            pick(reader, i + 2);
        }
        assertEquals(List.of("1:: Mark Red", "2024 Edition: Mark Yellow", "Chapter: Mark Green", "Escape: Mark Blue",
                "Fire: Crossed", "routes: Underline"), marks(2002));
        // Five filled rects and two lines in total, compared as sorted hex strings.
        assertEquals(List.of("802196f3", "804caf50", "80f44336", "80ffeb3b", "80ffeb3b", "line", "line"), drawn(page));

        // Selecting Fire again and deleting removes one of the six annotations.
        page.selectWords(0, 0);
        tap(reader, R.id.menu_delete);
        findText(shownDialog().getWindow().getDecorView(), "Yes").performClick();
        idle();
        assertNull(bar(reader));
        assertEquals(5, AnnotationStore.getAnnotations(2002).size());
        // One drawn item fewer than the seven drawn before the delete.
        assertEquals(6, drawn(page).size());
    }

    @Test
    public void spinnerStillMarksWhenOtherTextIsSelectedRightAfterAMark() throws Exception {
        ReaderActivity reader = openOwnedReader(2002);
        PDFFragment page = reader.getCurrentFragment();
        page.selectWords(8, 8);
        idle();
        // Position 5 underlines "routes".
        pick(reader, 5);
        reader.getReaderCallbacks().dismissSelection();
        idle();

        // The underline is selected, and other text before the bar's queued work has run.
        page.selectWords(8, 8);
        page.selectWords(0, 0);
        idle();
        // Yellow must mark "Fire", the newest selection, and leave the underline as it was.
        pick(reader, 1);
        assertEquals(List.of("Fire: Mark Yellow", "routes: Underline"), marks(2002));
        // Other new text while the bar is up: the spinner is back at none, so yellow marks it too.
        page.selectWords(7, 7);
        idle();
        pick(reader, 1);
        assertEquals(List.of("Escape: Mark Yellow", "Fire: Mark Yellow", "routes: Underline"), marks(2002));
    }
}
