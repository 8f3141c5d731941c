/*
 * Asks the server for the catalog as raw JSON objects and, on success, writes them to the
 * database. Documents are saved as sent, while each version is merged over its stored row field by
 * field. Covers are loaded before saving, and each object's cover path is rewritten to the local
 * file first, so the saved record names local storage. Errors are kept for getError and passed on
 * to the base handling only when shouldHandleError agrees.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the library catalog, the documents and their versions, and stores it. A version's local
 * state (downloaded, on desk, pages read...) is not in the answer, so it stays as stored. Each
 * cover is kept in the app's storage, and its local path is stored as the cover path.
 */
public class LibraryCatalogRequest extends ApiRequest<LibraryCatalogRequest.Catalog> {

    /**
     * Gson fills these lists from the answer; they stay JsonObjects so each version's fields can
     * be merged one by one.
     */
    public static class Catalog {
        List<JsonObject> documents;
        List<JsonObject> versions;
    }

    private final Database api;
    private ErrorInfo error;

    public LibraryCatalogRequest(ConnectionProvider connectionProvider) {
        super(connectionProvider);
        setRequestType(ApiCalls.Type.LIBRARY_CATALOG);
        this.api = connectionProvider.getApi();
    }

    @Override
    protected void buildRequest(RequestBuilder builder) {
        // Tells the base request which type to parse the answer into.
        responseType = Catalog.class;
        setAuthToken(getSession().getToken());
        builder.setPath("library/catalog");
        builder.setAction("list");
    }

    @Override
    protected void onSuccess(Catalog catalog) {
        // Cover names already handled in this call, shared by documents and versions, so a shared
        // file loads once per call.
        Set<String> kept = new HashSet<>();
        for (JsonObject document : catalog.documents) {
            // Called before parsing, so the saved Document already holds the local cover path.
            keepCover(document, kept);
            api.save(RequestBuilder.GSON.fromJson(document, Document.class));
        }
        for (JsonObject answer : catalog.versions) {
            keepCover(answer, kept);
            // A version not stored yet starts from an empty object, so only the server's fields
            // are set.
            List<Version> stored = api.query(Version.class, "version_id = ?", answer.get("versionId").getAsLong());
            // The stored version's fields, overwritten by the ones the server sent.
            JsonObject version = stored.isEmpty()
                    ? new JsonObject()
                    : RequestBuilder.GSON.toJsonTree(stored.get(0)).getAsJsonObject();
            // add replaces an existing member, so the answer wins for every field it holds and
            // stored fields it lacks survive.
            for (Map.Entry<String, JsonElement> field : answer.entrySet()) {
                version.add(field.getKey(), field.getValue());
            }
            api.save(RequestBuilder.GSON.fromJson(version, Version.class));
        }
    }

    /**
     * Loads the cover that the answer names by its file name on the server into the app's storage,
     * and names the local file instead; when it can't be loaded, an earlier load's copy stays. A
     * cover that several answers share is loaded once a load.
     */
    private static void keepCover(JsonObject answer, Set<String> kept) {
        if (!answer.has("coverPath")) return;
        String name = answer.get("coverPath").getAsString();
        File file = App.getStorage().getCoverFile(name);
        // The path is rewritten even when the load below fails, so the saved record always points
        // to local storage.
        answer.addProperty("coverPath", file.getPath());
        // Set.add returns false for a name seen earlier in this call; the path is still rewritten,
        // but the file isn't loaded again.
        if (!kept.add(name)) return;
        File part = new File(file.getPath() + ".part");
        String server = App.getSettings().getServerUrl();
        // A slash is added only when the server URL lacks one, so the address is the server root,
        // then files/, then the name.
        try (InputStream in = new URL((server.endsWith("/") ? server : server + "/") + "files/" + name).openStream()) {
            file.getParentFile().mkdirs();
            // Written to a .part file first; REPLACE_EXISTING overwrites a leftover from an
            // earlier failed load.
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Moved in whole, so a cover being shown is never read half written.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Offline or missing on the server.
        }
    }

    @Override
    protected void onError(ErrorInfo errorInfo) {
        // Recorded even when the base handler is skipped, so callers can still read it.
        error = errorInfo;
        if (shouldHandleError(errorInfo)) {
            super.onError(errorInfo);
        }
    }

    /** The error of the last execute(), or null when it succeeded. */
    public ErrorInfo getError() {
        return error;
    }
}
