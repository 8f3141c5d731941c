/*
 * Shares plain text by sending an ACTION_SEND intent through a system chooser whose title comes
 * from a string resource.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Hands text to another app through the system's share chooser.
 */
public class ShareUtils {

    public static void shareText(Context context, String text, int chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // chooserTitle is a string resource id, resolved here through the context.
        context.startActivity(Intent.createChooser(intent, context.getString(chooserTitle)));
    }
}
