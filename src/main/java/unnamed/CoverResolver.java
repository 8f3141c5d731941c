/*
 * Prefers the version's cover path over the document's and turns the chosen path into a file URI.
 */
package unnamed;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

/**
 * Where the cover of a document or version is: the version's cover, else the document's, as the
 * library load keeps it in the app's storage. Null when neither has one.
 */
public class CoverResolver {

    public static String resolve(Document document, Version version) {
        String path = version != null && version.getCoverPath() != null
                ? version.getCoverPath()
                : document != null ? document.getCoverPath() : null;
        return path == null ? null : "file://" + path;
    }
}
