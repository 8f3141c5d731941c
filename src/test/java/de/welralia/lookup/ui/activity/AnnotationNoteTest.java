/*
 * Builds one underline annotation on page 2 of version 2002 with a text note and one image
 * attachment, then clears its changed flag. It opens the annotation from two list screens: the
 * annotations tab of administration, and the annotations list from the reader's right drawer. In
 * both, the attachments button of the only row opens the left drawer with the note and the
 * attachment rows. On the second screen it also removes the attachment and edits the note. It then
 * checks what AnnotationStore holds once the screen is paused.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import unnamed.AnnotationItem;
import unnamed.AnnotationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** An annotation's note and its attachment rows open in the left drawer from the lists; one is removed, the note edited. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationNoteTest extends AppTestCase {

    /**
     * Builds an unsaved content row; the caller decides by type and data whether it is the note or
     * an attachment.
     */
    private static AnnotationContent content(AnnotationContent.ContentType type, String note, String data) {
        AnnotationContent content = new AnnotationContent();
        content.setType(type);
        content.setNote(note);
        content.setData(data);
        return content;
    }

    /** Taps the attachments of the list's only row; returns the left drawer. */
    private static View open(Activity screen) {
        // The list is laid out so that its first row exists, and open fails unless the drawer is
        // shown afterwards.
        RecyclerView list = screen.findViewById(R.id.annotations_list);
        layout(list);
        list.getChildAt(0).findViewById(R.id.item_annotation_attachments).performClick();
        idle();
        View drawer = screen.findViewById(R.id.reader_activity_left_drawer_layout);
        assertTrue(drawer.isShown());
        return drawer;
    }

    private static String note(View drawer) {
        return ((EditText) drawer.findViewById(R.id.left_drawer_note)).getText().toString();
    }

    private static ViewGroup rows(View drawer) {
        return drawer.findViewById(R.id.left_drawer_attachments);
    }

    @Test
    public void noteAndAttachmentsOpenInTheDrawerAnAttachmentIsRemovedAndTheNoteStored() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        // A real 4×4 PNG is written to a temporary file so that the image attachment's data names
        // an existing image.
        File image = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The annotation is added with its text content, which gives the note "Check yearly"; the
        // image is inserted separately as a second content row for the same uuid.
        AnnotationItem item = AnnotationStore.add(new Annotation(2002, Annotation.AnnotationType.Underline, 2, 3),
                new AnnotationPlace(2, 3, "Escape routes"), content(AnnotationContent.ContentType.Text, "Check yearly", null));
        AnnotationContent attachment = content(AnnotationContent.ContentType.Image, null, image.getPath());
        attachment.setAnnotationUuid(item.getAnnotation().getUuid());
        AnnotationStore.insertContent(attachment);
        Annotation annotation = item.getAnnotation();
        // The changed flag is cleared and saved, so the later check shows that the removal, not
        // the creation, marked the annotation changed.
        annotation.setChanged(false);
        App.getDatabase().saveFields(annotation, "is_changed");
        ReaderActivity reader = openReader(2002);

        // From the administration's annotations tab.
        ActivityController<AdministrationActivity> admin = openAnnotationsTab(reader);
        View drawer = open(admin.get());
        // The drawer shows the note and one attachment row titled "Image".
        assertEquals("Check yearly", note(drawer));
        assertEquals(1, rows(drawer).getChildCount());
        assertEquals("Image", ((TextView) rows(drawer).getChildAt(0).findViewById(R.id.attachment_title)).getText().toString());
        // Back hides the drawer.
        admin.get().onBackPressed();
        assertFalse(drawer.isShown());
        admin.pause().stop().destroy();

        // From the annotations list of the reader's right drawer.
        reader.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_right_drawer).performClick();
        reader.findViewById(R.id.reader_activity_right_drawer_annotations).performClick();
        ActivityController<AdministrationSimpleActivity> list = Robolectric.buildActivity(AdministrationSimpleActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup();
        drawer = open(list.get());
        assertEquals("Check yearly", note(drawer));
        ((EditText) drawer.findViewById(R.id.left_drawer_note)).setText(" Check monthly ");
        rows(drawer).getChildAt(0).findViewById(R.id.attachment_remove).performClick();
        idle();
        // After the removal no rows remain, the note reads trimmed, only the note's content row is
        // left, and the stored annotation is marked changed.
        assertEquals(0, rows(drawer).getChildCount());
        assertEquals("Check monthly", note(drawer));
        assertEquals(1, AnnotationStore.findContents(annotation.getUuid()).size());
        assertTrue(App.getDatabase().query(Annotation.class, "uuid = ?", annotation.getUuid()).get(0).isChanged());

        ((EditText) drawer.findViewById(R.id.left_drawer_note)).setText("Check weekly");
        // The last edit is followed by no other action, so pausing the screen is what stores it.
        list.pause();
        // The only remaining content is the text note, and it carries the latest edit.
        AnnotationContent stored = AnnotationStore.findContents(annotation.getUuid()).get(0);
        assertEquals(AnnotationContent.ContentType.Text, stored.getType());
        assertEquals("Check weekly", stored.getNote());
        list.stop().destroy();
    }
}
