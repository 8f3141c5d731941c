package unnamed;

import android.app.Activity;
import android.content.Intent;

public class ShareHelper {

    /** Offers the text to the apps that can send it, in a chooser with the given title. */
    public static void share(Activity activity, String text, int chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(chooserTitle)));
    }
}
