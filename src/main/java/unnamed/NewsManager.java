/*
 * sync asks the server for the news list through RequestBuilder and passes each item to store.
 * store makes the folder news/<id> under the app's files, writes the escaped title and text there
 * as index.html, and saves a News record pointing at that folder. NewsStore.reload then runs with
 * the error flag, whether or not the fetch failed.
 */
package unnamed;

import android.text.Html;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the news from the server: each item is stored, and its text is written as an
 * index.html in the item's own folder, where the news dialog shows it.
 */
public class NewsManager {

    /** News are synced unless the app is set up without them. */
    public boolean isSyncEnabled() {
        return App.getNewsStore().isEnabled();
    }

    /** Fetches and stores the news, then the news store reloads; runs on the calling thread. */
    public void sync() {
        // Set on a failed request or a failed write; items stored before the failure stay stored.
        boolean error = false;
        try {
            JsonObject answer = RequestBuilder.send("news", "list", null);
            JsonArray items = answer.getAsJsonArray("news");
            for (JsonElement element : items) {
                store(element.getAsJsonObject());
            }
        } catch (ErrorInfo | IOException e) {
            error = true;
        }
        // Runs on success and failure alike, so listeners always hear how the sync ended.
        App.getNewsStore().reload(error);
    }

    private void store(JsonObject item) throws IOException {
        long id = item.get("id").getAsLong();
        String title = item.get("title").getAsString();
        // A missing text gives an empty paragraph.
        String text = item.has("text") ? item.get("text").getAsString() : "";
        File dir = new File(App.getAppContext().getFilesDir(), "news/" + id);
        // An existing folder is reused, so an item sent again overwrites its index.html.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        // Title and text are both escaped, so markup from the server shows as plain text.
        String html = "<html><head><meta charset=\"utf-8\"></head><body><h1>" + Html.escapeHtml(title)
                + "</h1><p>" + Html.escapeHtml(text) + "</p></body></html>";
        try (OutputStream out = new FileOutputStream(new File(dir, "index.html"))) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
        // The record keeps the folder path, not the file path.
        App.getDatabase().saveNews(new News(id, title, dir.getAbsolutePath()));
    }
}
