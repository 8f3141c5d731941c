package unnamed;

import android.graphics.Bitmap;

/**
 * Makes QR code images of texts.
 */
public class QrCodes {

    public static Code encode(String content) {
        return new Code(content);
    }

    /** A text to be drawn as a QR code. */
    public static class Code {
        private final String content;

        Code(String content) {
            this.content = content;
        }

        /** The code's image, or null while no encoder is available. */
        public Bitmap toBitmap() {
            // TODO(page share): draw the QR code of content (an encoder library is needed).
            return null;
        }
    }
}
