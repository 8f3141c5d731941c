package unnamed;

import android.app.Activity;

/**
 * Opens links to the app's own web pages (documents, shop) inside the app.
 */
public class AppUrlHandler {

    public static boolean canHandle(String url) {
        // TODO(reader links): recognise links to the app's own pages.
        return false;
    }

    public static void handle(String url, Activity activity) {
        // TODO(reader links): open the linked document or shop page.
    }
}
