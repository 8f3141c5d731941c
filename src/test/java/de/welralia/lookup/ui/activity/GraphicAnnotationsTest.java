/*
 * Robolectric tests that drive the reader's graphic annotation mode on version 2002 with synthetic
 * touches and button clicks, then check three things: the mode state, the drawings the annotation
 * store holds for page 0, and the paths the editor paints into a fresh bitmap canvas. Every touch
 * and click is followed by a looper run so posted work finishes before the next step. Pickers are
 * reached through Robolectric's latest popup window and latest list popup.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.softproduct.mylbw.model.Annotation;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import unnamed.AnnotationItem;
import unnamed.AnnotationStore;
import unnamed.GraphicAnnotationEditor;
import unnamed.GraphicAnnotationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/** Graphic annotations: the editing bar's tools and pickers on the reader's page, stored and drawn again. */
@RunWith(RobolectricTestRunner.class)
public class GraphicAnnotationsTest extends AppTestCase {

    private static void click(ReaderActivity activity, int id) {
        // Searches the whole decor view so buttons outside the content view, such as those of the
        // action mode bar, are found.
        activity.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event has down time and event time 0 and no meta state; only action and position
        // vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /** A finger's stroke through the points (x, y pairs). */
    private static void draw(View view, float... points) {
        // For draw(view, 10, 10, 40, 30, 60, 40): DOWN at (10, 10), MOVE at (40, 30), UP at (60,
        // 40); with two pairs there is no MOVE, and fewer than four values fail.
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length - 2; i += 2) touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        touch(view, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    private static GraphicAnnotationEditor editor(ReaderActivity activity) {
        // Takes the editor of the page fragment shown now, so after a page change it is the new
        // page's editor.
        return activity.getCurrentFragment().getAnnotationController().getEditor();
    }

    /** The stored drawings of the version's page, oldest first. */
    private static List<JsonObject> stored(int page) {
        List<JsonObject> drawings = new ArrayList<>();
        // The version is fixed at 2002; each item's content data is parsed as a JSON object whose
        // color, thickness, points, text and textSize keys the tests read.
        for (AnnotationItem item : AnnotationStore.load(2002, page, Annotation.AnnotationType.Graphic)) {
            drawings.add(JsonParser.parseString(item.getContent().getData()).getAsJsonObject());
        }
        return drawings;
    }

    /** What the editor draws on the page. */
    private static ShadowCanvas drawn(View editor) {
        // The shadow canvas records each path drawn with its paint, which the tests count or
        // inspect.
        Canvas canvas = new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888));
        editor.draw(canvas);
        return shadowOf(canvas);
    }

    private static void confirm(String message) {
        // Fails unless the shown dialog holds the message, then confirms it with the positive
        // button.
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), message));
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        idle();
    }

    private static SeekBar seekBarPicker() {
        // The thickness and size pickers are popup windows holding a seek bar; the one opened last
        // is used.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return picker.getContentView().findViewById(R.id.cab_ga_seekbar);
    }

    @Test
    public void drawWriteEraseDeleteHideAndReopen() throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        // Selecting the group before drawing makes new drawings carry its uuid, checked on the
        // first stored item.
        App.getAnnotationService().selectGroup("g-exits");
        ViewPager2 pager = activity.findViewById(R.id.activity_reader_pager);
        click(activity, R.id.actionbar_reader_graphic_annotations_mode);
        assertTrue(activity.getModeController().isEditing());
        // In the mode the pager doesn't swipe, so strokes stay on the page.
        assertFalse(pager.isUserInputEnabled());
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), activity.getString(R.string.reader_dialog_account_message)));
        // Entering the mode shows an account message first; dismissing it lets later shownDialog
        // calls reach the text dialog.
        shownDialog().dismiss();

        // Pen 1 as it starts; pen 2 in blue, 10 wide; a text box 20 large.
        GraphicAnnotationEditor editor = editor(activity);
        // Three x, y pairs, so this drawing's stored points array has 6 entries.
        draw(editor, 10, 10, 40, 30, 60, 40);
        click(activity, R.id.view_cab_graphic_annotations_template_2);
        click(activity, R.id.view_cab_graphic_annotations_graphic_controls_color);
        // Item 0 of the colour list is the blue the second drawing is checked against.
        ShadowListPopupWindow.getLatestListPopupWindow().getListView().performItemClick(null, 0, 0);
        click(activity, R.id.view_cab_graphic_annotations_graphic_controls_thickness);
        // Progress 9 stores thickness 10.
        seekBarPicker().setProgress(9);
        draw(editor, 100, 100, 150, 120);
        click(activity, R.id.view_cab_graphic_annotations_template_text);
        click(activity, R.id.view_cab_graphic_annotations_text_controls_size);
        // Progress 12 stores text size 20.
        seekBarPicker().setProgress(12);
        touch(editor, MotionEvent.ACTION_DOWN, 40, 200);
        // A tap with the text template opens a dialog whose custom frame has the EditText first;
        // its positive button saves the box.
        touch(editor, MotionEvent.ACTION_UP, 40, 200);
        ((EditText) ((ViewGroup) shownDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Exit");
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<JsonObject> drawings = stored(0);
        assertEquals(3, drawings.size());
        assertEquals(List.of("g-exits"), AnnotationStore.load(2002, 0, Annotation.AnnotationType.Graphic).get(0).getAnnotation().getGroupUuids());
        // Pen 1's stroke keeps the starting colour, the same value the second test reads from the
        // settings.
        assertEquals(0xFFFF0000, drawings.get(0).get("color").getAsInt());
        assertEquals(6, drawings.get(0).getAsJsonArray("points").size());
        int blue = ContextCompat.getColor(activity, R.color.ga_blue);
        assertEquals(blue, drawings.get(1).get("color").getAsInt());
        assertEquals(10, drawings.get(1).get("thickness").getAsInt());
        assertEquals("Exit", drawings.get(2).get("text").getAsString());
        assertEquals(20, drawings.get(2).get("textSize").getAsInt());

        // The eraser takes pen 1's line; the text box is selected and deleted after the question.
        click(activity, R.id.view_cab_graphic_annotations_eraser);
        // One pixel below the stroke's middle point (40, 30), so the eraser hits pen 1's line.
        touch(editor, MotionEvent.ACTION_DOWN, 40, 31);
        touch(editor, MotionEvent.ACTION_UP, 40, 31);
        click(activity, R.id.view_cab_graphic_annotations_multiselect);
        // Near the tap at (40, 200) that placed the text box, so multiselect picks it.
        touch(editor, MotionEvent.ACTION_DOWN, 45, 205);
        touch(editor, MotionEvent.ACTION_UP, 45, 205);
        click(activity, R.id.view_cab_graphic_annotations_general_controls_delete);
        // With a selection, delete asks about one drawing; with none, as after reopening, it asks
        // about all.
        confirm(activity.getString(R.string.warning_delete_graphic_annotation));
        drawings = stored(0);
        assertEquals(1, drawings.size());
        // Only pen 2's blue line is left.
        assertEquals(blue, drawings.get(0).get("color").getAsInt());

        // Done; the toggle hides and shows the drawings.
        View done = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_mode_close_button", "id", "android"));
        assertEquals(activity.getString(R.string.reader_cab_done_text), done.getContentDescription());
        done.performClick();
        idle();
        assertFalse(activity.getModeController().isEditing());
        assertTrue(pager.isUserInputEnabled());
        click(activity, R.id.actionbar_reader_graphic_annotations_enabled);
        // Hidden drawings paint no path; shown again, pen 2's single line paints one.
        assertEquals(0, drawn(editor).getPathPaintHistoryCount());
        click(activity, R.id.actionbar_reader_graphic_annotations_enabled);
        assertEquals(1, drawn(editor).getPathPaintHistoryCount());

        // Reopened: drawn again, pen 2's width remembered; delete all after the question.
        activity = openReader(2002);
        editor = editor(activity);
        ShadowCanvas canvas = drawn(editor);
        assertEquals(1, canvas.getPathPaintHistoryCount());
        // The mask drops the alpha byte, so only the colour channels must match.
        assertEquals(blue & 0xFFFFFF, canvas.getDrawnPathPaint(0).getColor() & 0xFFFFFF);
        click(activity, R.id.actionbar_reader_graphic_annotations_mode);
        shownDialog().dismiss();
        click(activity, R.id.view_cab_graphic_annotations_template_2);
        click(activity, R.id.view_cab_graphic_annotations_graphic_controls_thickness);
        assertEquals(9, seekBarPicker().getProgress());
        click(activity, R.id.view_cab_graphic_annotations_general_controls_delete);
        confirm(activity.getString(R.string.warning_delete_all_graphic_annotations));
        assertEquals(0, stored(0).size());
        // Delete all also clears what the editor paints, not only the store.
        assertEquals(0, drawn(editor).getPathPaintHistoryCount());
    }

    @Test
    public void touchesReachThePageOutsideTheModeAPickedColourChangesTheSelectedDrawingOnlyAndAPageChangeEndsTheMode()
            throws Exception {
        ReaderActivity activity = openOwnedReader(2002);
        View page = activity.getCurrentFragment().getView();
        // The first tap hides the action bar and the second shows it again, so outside the mode
        // taps reach the page.
        touch(page, MotionEvent.ACTION_DOWN, 50, 50);
        touch(page, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(activity.getActionBar().isShowing());
        touch(page, MotionEvent.ACTION_DOWN, 50, 50);
        touch(page, MotionEvent.ACTION_UP, 50, 50);
        assertTrue(activity.getActionBar().isShowing());

        // Hidden drawings show again in the mode; a tap there is a dot, not a tap on the page.
        click(activity, R.id.actionbar_reader_graphic_annotations_enabled);
        click(activity, R.id.actionbar_reader_graphic_annotations_mode);
        shownDialog().dismiss();
        assertTrue(activity.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_graphic_annotations_enabled).isSelected());
        touch(page, MotionEvent.ACTION_DOWN, 50, 50);
        touch(page, MotionEvent.ACTION_UP, 50, 50);
        assertTrue(activity.getActionBar().isShowing());
        // The tap at (50, 50) made one dot, painted as one path.
        assertEquals(1, drawn(editor(activity)).getPathPaintHistoryCount());

        click(activity, R.id.view_cab_graphic_annotations_multiselect);
        // Two pixels from the dot, so multiselect picks it.
        touch(page, MotionEvent.ACTION_DOWN, 52, 50);
        touch(page, MotionEvent.ACTION_UP, 52, 50);
        click(activity, R.id.view_cab_graphic_annotations_graphic_controls_color);
        // Item 3 of the colour list is the green checked next; only the selected drawing changes,
        // while the pen's colour setting keeps its starting value.
        ShadowListPopupWindow.getLatestListPopupWindow().getListView().performItemClick(null, 3, 3);
        assertEquals(ContextCompat.getColor(activity, R.color.ga_green), stored(0).get(0).get("color").getAsInt());
        assertEquals(0xFFFF0000, GraphicAnnotationSettings.getInstance().getGraphicColor());

        // Contents entry on the third page: the mode ends there, swiping again, with no drawings.
        activity.onTocElementSelected(activity.getVersionInfo().getTocElements()[3]);
        idle();
        assertFalse(activity.getModeController().isEditing());
        assertTrue(((ViewPager2) activity.findViewById(R.id.activity_reader_pager)).isUserInputEnabled());
        assertEquals(0, drawn(editor(activity)).getPathPaintHistoryCount());
        // Page 0 still stores its one drawing after the page change.
        assertEquals(1, stored(0).size());
    }
}
