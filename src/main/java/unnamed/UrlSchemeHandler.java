/*
 * Recognises the app's scheme and passes the rest of the link to AppUrlHandler.
 */
package unnamed;

import android.app.Activity;

/**
 * Opens links with the app's own URL scheme, lookup:// (the scheme that the reader login also
 * returns to): lookup://version/&lt;id&gt; opens the version's document.
 */
public class UrlSchemeHandler {
    private static final String PREFIX = "lookup://";

    public static boolean canHandle(String url) {
        return url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    public static void handle(String url, Activity activity) {
        AppUrlHandler.openPath(url.substring(PREFIX.length()), activity);
    }
}
