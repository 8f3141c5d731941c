/*
 * Robolectric tests for the reader's share-page dialog. `openPage3` opens the owned version 2002
 * at its stored last-seen page 3. The first test taps share, decodes the dialog's QR image with
 * ZXing and compares it to the expected share text. It then checks that each button fits its
 * label, that Share starts a chooser, and that Copy fills the clipboard. The second test stops the
 * server first and expects the dialog to close and an error dialog with the message to appear.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.feuertrutz.brandschutzatlas.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's share page button: the stand-in's share text of the shown page as a QR code, shared
 * through a chooser or copied; an error shows its message.
 */
@RunWith(RobolectricTestRunner.class)
public class PageShareDialogTest extends AppTestCase {

    private ReaderActivity openPage3() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        // The stored last-seen-page record makes the reader open at page 3, which is the page
        // number that appears twice in the expected share text.
        store("{versionId: 2002, lastSeenPage: 3}", "last_seen_page");
        return openReader(2002);
    }

    private static DialogFragment shown(ReaderActivity activity) {
        // The lookup by the tag "PageShareDialog" returns null once the dialog is dismissed, which
        // the error test waits for.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PageShareDialog");
    }

    @Test
    public void showsThePagesShareTextAsQrCodeSharesAndCopiesIt() throws Exception {
        ReaderActivity activity = openPage3();
        activity.findViewById(R.id.reader_share_page).performClick();
        idle();
        Dialog dialog = shown(activity).requireDialog();
        ImageView code = dialog.findViewById(R.id.dialog_page_share_code);
        // The QR image is set only after the share text arrives, so the test waits for a drawable
        // before reading it.
        waitFor(() -> code.getDrawable() != null);
        // For version 2002 at page 3, the server's base URL plus "share/2002/3" gives the link
        // inside the text.
        String text = "2024 Edition, page 3, " + server.getBaseUrl() + "share/2002/3";
        Bitmap image = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row, using the image width as the stride,
        // into the array that `RGBLuminanceSource` reads. Decoding it then checks the encoded
        // content and not pixel values.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
        // Cancel, Copy and Share each get the width that their word needs.
        for (int id : new int[] {R.id.dialog_page_share_cancel, R.id.dialog_page_share_copy, R.id.dialog_page_share_share}) {
            View button = dialog.findViewById(id);
            int width = button.getWidth();
            // `measure(0, 0)` passes `UNSPECIFIED` for both sides, so `getMeasuredWidth` is the
            // width the label wants unconstrained; a laid-out width below it would clip the word.
            button.measure(0, 0);
            assertTrue(width >= button.getMeasuredWidth());
        }

        dialog.findViewById(R.id.dialog_page_share_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's inner intent carries the title, a colon and the share text, while the
        // clipboard below receives the share text alone.
        assertEquals("Fire Safety Handbook for Public Buildings: " + text,
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        dialog.findViewById(R.id.dialog_page_share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anErrorShowsItsMessageAndClosesTheDialog() throws Exception {
        ReaderActivity activity = openPage3();
        // With the server stopped before the tap, the share-text request fails, and that failure
        // is the path under test.
        server.stop();
        activity.findViewById(R.id.reader_share_page).performClick();
        waitFor(() -> shown(activity) == null);
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), "Server not available."));
    }
}
