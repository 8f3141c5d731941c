/*
 * Recognises links of the form server/version/digits against the configured server URL and opens
 * them in the app. canHandle tests a URL, handle cuts out the version path, and openPath looks the
 * version up in the library. An id with no known version, or a path that does not match, opens the
 * default screen through VersionNavigator.
 */
package unnamed;

import android.app.Activity;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.DocumentInfoActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens links to the app's own web pages inside the app: on the app's server,
 * version/&lt;id&gt; is the page of a version's document.
 */
public class AppUrlHandler {
    private static final Pattern VERSION_PATH = Pattern.compile("version/(\\d{1,18})");

    public static boolean canHandle(String url) {
        String server = App.getSettings().getServerUrl();
        // Adding the slash makes the remainder start at "version/"; at most 18 digits always fits
        // in a long, so parseLong cannot overflow.
        server = server.endsWith("/") ? server : server + "/";
        return url.startsWith(server) && VERSION_PATH.matcher(url.substring(server.length())).matches();
    }

    public static void handle(String url, Activity activity) {
        // Expects a URL that passed canHandle; the last "version/" in it starts the path that is
        // matched again.
        openPath(url.substring(url.lastIndexOf("version/")), activity);
    }

    /** Opens the document of a path version/&lt;id&gt;, or the library for any other path. */
    static void openPath(String path, Activity activity) {
        Matcher matcher = VERSION_PATH.matcher(path);
        Version version = matcher.matches() ? App.getLibrary().getVersion(Long.parseLong(matcher.group(1))) : null;
        if (version == null) {
            VersionNavigator.openDefault(activity);
            return;
        }
        DocumentInfoActivity.start(new LibraryItem(LibraryItem.Type.VERSION, version.getDocumentId(), version.getVersionId()),
                activity);
    }
}
