package unnamed;

import android.app.Activity;

/**
 * Opens links with the app's own URL scheme.
 */
public class UrlSchemeHandler {

    public static boolean canHandle(String url) {
        // TODO(reader links): recognise the app's own URL scheme.
        return false;
    }

    public static void handle(String url, Activity activity) {
        // TODO(reader links): open the target of an app-scheme link.
    }
}
