/*
 * encode wraps a text in a Code, and only toBitmap does the work: ZXing's QRCodeWriter turns the
 * text into a module matrix, which is then drawn as a black-and-white ARGB bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * Makes QR code images of texts.
 */
public class QrCodes {
    private static final int SIZE = 512;

    public static Code encode(String content) {
        return new Code(content);
    }

    /** A text to be drawn as a QR code. */
    public static class Code {
        private final String content;

        Code(String content) {
            this.content = content;
        }

        /** The code's image, SIZE pixels square, or null when the text is too long for a code. */
        public Bitmap toBitmap() {
            BitMatrix matrix;
            try {
                // The UTF-8 hint keeps characters outside ISO-8859-1 as their UTF-8 bytes.
                matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE,
                        Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            } catch (WriterException e) {
                return null;
            }
            // The real matrix size is read back instead of using SIZE, because the writer returns
            // a larger matrix when the code needs more room than SIZE gives.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major layout: pixel (x, y) sits at y × width + x. For example, (3, 2) in a
            // 512-wide image is index 1027.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }
}
