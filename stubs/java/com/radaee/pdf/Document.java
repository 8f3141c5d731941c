// Stand-in for the radaee PDF library's Document, which is not served here: it opens a local PDF
// file (one that starts with the %PDF header) and hands its pages to android.graphics.pdf's
// PdfRenderer, which PDFViewPager draws with. Only the members the app calls exist.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Document {

    private File file;

    /**
     * Returns 0 when the file is a readable PDF, -1 when it cannot be read and -3 when it is no
     * PDF. The password is not used.
     */
    public int Open(String path, String password) {
        Close();
        if (path == null) {
            return -1;
        }
        File candidate = new File(path.startsWith("file://") ? path.substring(7) : path);
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(candidate)) {
            if (in.read(header) != 4) {
                return -3;
            }
        } catch (IOException e) {
            // An unreadable file gives -1 here, whereas the radaee library uses -1 for a document
            // that needs a password and -10 for a path it cannot open.
            return -1;
        }
        if (!"%PDF".equals(new String(header, StandardCharsets.US_ASCII))) {
            return -3;
        }
        file = candidate;
        return 0;
    }

    public boolean IsOpened() {
        return file != null;
    }

    public void Close() {
        file = null;
    }

    /** A renderer over the open file; the caller closes it. Throws if the platform cannot render it. */
    public PdfRenderer openRenderer() throws IOException {
        return new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    /**
     * The page (0-based) drawn width pixels wide on white, or null when the platform cannot render
     * it (as under Robolectric, which has no PdfRenderer).
     */
    public Bitmap renderPage(int index, int width) {
        try (PdfRenderer renderer = openRenderer(); PdfRenderer.Page page = renderer.openPage(index)) {
            int height = Math.max(width * page.getHeight() / Math.max(page.getWidth(), 1), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (IOException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
