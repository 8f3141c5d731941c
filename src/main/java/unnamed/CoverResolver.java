package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

/**
 * Where the cover of a document or version is: the version's cover, else the document's, on the
 * server. Null when neither has one.
 */
public class CoverResolver {

    public static String resolve(Document document, Version version) {
        String path = version != null && version.getCoverPath() != null
                ? version.getCoverPath()
                : document != null ? document.getCoverPath() : null;
        if (path == null) return null;
        String server = App.getSettings().getServerUrl();
        return (server.endsWith("/") ? server : server + "/") + "files/" + path;
    }
}
