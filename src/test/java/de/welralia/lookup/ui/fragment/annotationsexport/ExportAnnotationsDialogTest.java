/*
 * Stores a mark and an underline on version 2002, signs in and opens the annotations tab. The test
 * then exports both annotations twice. The `export` helper taps export, picks the format at the
 * given index, and compares the chooser's shared text with the file written to the cache
 * directory. Index 0 gives plain text and index 1 gives CSV, as the expected strings show.
 */
package de.welralia.lookup.ui.fragment.annotationsexport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;

import de.welralia.lookup.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The annotations tab exports the version's annotations as text or CSV into a file and shares them. */
@RunWith(RobolectricTestRunner.class)
public class ExportAnnotationsDialogTest extends AppTestCase {

    /** Taps export, chooses the format and returns the shared text, which the file holds too. */
    private static String export(Activity admin, int format, String file) throws Exception {
        admin.findViewById(R.id.ft_annotations_export).performClick();
        idle();
        shadowOf((AlertDialog) shownDialog()).clickOnItem(format);
        idle();
        Intent chooser = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The file is decoded as UTF-8, which the en dash in "Pages 3–4" needs in order to compare
        // equal.
        assertEquals(text, new String(Files.readAllBytes(new File(admin.getCacheDir(), file).toPath()), StandardCharsets.UTF_8));
        return text;
    }

    @Test
    public void annotationsAreExportedAndShared() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        Annotation mark = new Annotation(2002, Annotation.AnnotationType.Mark, 0, 0);
        mark.setColor(Annotation.AnnotationColor.Green);
        storeAnnotation(mark, "Fire Safety", null);
        // The underline spans 0-based pages 2 to 3, exported as "Pages 3–4"; the mark on page 0
        // appears as "Page 1".
        storeAnnotation(new Annotation(2002, Annotation.AnnotationType.Underline, 2, 3), "Escape routes", "Check \"yearly\"");
        signIn("reader@example.org", "secret1");
        Activity admin = openAnnotationsTab(openReader(2002)).get();

        assertEquals("Page 1\nFire Safety\n\nPages 3–4\nEscape routes\nCheck \"yearly\"\n\n",
                export(admin, 0, "annotations-2002.txt"));
        // The CSV quotes every field and doubles inner quotes, so the note becomes "Check
        // ""yearly""". The mark has no note and so has only two fields.
        assertEquals("\"Page 1\",\"Fire Safety\"\n\"Pages 3–4\",\"Escape routes\",\"Check \"\"yearly\"\"\"\n",
                export(admin, 1, "annotations-2002.csv"));
    }
}
