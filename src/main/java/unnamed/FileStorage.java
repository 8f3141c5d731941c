/*
 * Looks up downloaded content pages by language in the content folder under the app's files
 * directory, and gives back a file only when it exists.
 */
package unnamed;

import java.io.File;

import de.welralia.lookup.App;

/**
 * The content files downloaded from the server, such as the About and privacy pages, one per
 * language, under the app's files folder.
 */
public class FileStorage {

    /** The About page in the given language, or null when it has not been downloaded. */
    public File getAboutFile(String language) {
        return existing("about_" + language + ".html");
    }

    /** The privacy page in the given language, or null when it has not been downloaded. */
    public File getPrivacyFile(String language) {
        return existing("privacy_" + language + ".html");
    }

    private static File existing(String name) {
        // For language "de" the About page is the file about_de.html in the content folder under
        // the files directory.
        File file = new File(new File(App.getAppContext().getFilesDir(), "content"), name);
        return file.exists() ? file : null;
    }
}
