/*
 * Shows a text as a long toast, using the context the caller supplies.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
