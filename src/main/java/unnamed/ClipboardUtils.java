/*
 * Replaces the primary clip with a plain-text clip under the given label, then shows the caller's
 * message in a short toast.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * Puts text on the clipboard and tells the user so.
 */
public class ClipboardUtils {

    public static void copyText(Context context, String label, String text, String toastMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
    }
}
