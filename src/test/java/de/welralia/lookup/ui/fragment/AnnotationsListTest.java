/*
 * Stores two annotations on version 2002 and checks how the annotations tab lists them. One is a
 * green mark and the other an underline with a note. Each row's page, date, color icon, text and
 * attachment label are checked before the first row is deleted through its confirm alert. The row
 * leaves the list and the store's count drops, but the database still holds it, flagged both
 * deleted and changed.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import unnamed.AnnotationItem;
import unnamed.AnnotationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The annotations tab of administration lists the version's marks, and one is deleted after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsListTest extends AppTestCase {

    /**
     * Casts the view with this id to TextView, so it only works for text views.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void annotationsAreListedAndDeleted() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        Annotation mark = new Annotation(2002, Annotation.AnnotationType.Mark, 0, 0);
        mark.setColor(Annotation.AnnotationColor.Green);
        // Only the second annotation gets a note, "Check yearly". That is why its row says one
        // attachment while the first row hides the label.
        AnnotationItem first = storeAnnotation(mark, "Fire Safety", null);
        storeAnnotation(new Annotation(2002, Annotation.AnnotationType.Underline, 2, 3), "Escape routes", "Check yearly");
        Activity admin = openAnnotationsTab(openReader(2002)).get();
        RecyclerView list = admin.findViewById(R.id.annotations_list);
        layout(list);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        // Page indices are zero-based. Start page 0 shows "Page 1", and the underline over 2 to 3
        // shows "Pages 3–4" with an en dash.
        assertEquals("Page 1", text(row, R.id.item_annotation_page));
        // The expectation is formatted with the row's pattern and Locale.US, so it does not depend
        // on the machine's locale.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(first.getAnnotation().getUpdateTime()),
                text(row, R.id.item_annotation_date));
        // The color is shown as the date's left compound drawable, and Green must map to
        // ic_mark_green.
        assertEquals(R.drawable.ic_mark_green, shadowOf(((TextView) row.findViewById(R.id.item_annotation_date))
                .getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("Fire Safety", text(row, R.id.item_annotation_text));
        assertEquals(View.GONE, row.findViewById(R.id.item_annotation_attachments).getVisibility());
        row = list.getChildAt(1);
        assertEquals("Pages 3–4", text(row, R.id.item_annotation_page));
        assertEquals("Escape routes", text(row, R.id.item_annotation_text));
        assertEquals("1 attachment", text(row, R.id.item_annotation_attachments));

        list.getChildAt(0).findViewById(R.id.item_annotation_delete).performClick();
        idle();
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("Escape routes", text(list.getChildAt(0), R.id.item_annotation_text));
        // The database is queried directly because the store's count below no longer includes the
        // deleted annotation.
        Annotation stored = App.getDatabase().query(Annotation.class, "uuid = ?", first.getAnnotation().getUuid()).get(0);
        assertTrue(stored.isDeleted() && stored.isChanged());
        assertEquals(1, AnnotationStore.getAnnotations(2002).size());
    }
}
