package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import java.util.List;
import java.util.Map;

/**
 * Fetches the library catalog, the documents and their versions, and stores it. A version's local
 * state (downloaded, on desk, pages read...) is not in the answer, so it stays as stored.
 */
public class LibraryCatalogRequest extends ApiRequest<LibraryCatalogRequest.Catalog> {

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
        responseType = Catalog.class;
        setAuthToken(getSession().getToken());
        builder.setPath("library/catalog");
        builder.setAction("list");
    }

    @Override
    protected void onSuccess(Catalog catalog) {
        for (JsonObject document : catalog.documents) {
            api.save(RequestBuilder.GSON.fromJson(document, Document.class));
        }
        for (JsonObject answer : catalog.versions) {
            List<Version> stored = api.query(Version.class, "version_id = ?", answer.get("versionId").getAsLong());
            // The stored version's fields, overwritten by the ones the server sent.
            JsonObject version = stored.isEmpty()
                    ? new JsonObject()
                    : RequestBuilder.GSON.toJsonTree(stored.get(0)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : answer.entrySet()) {
                version.add(field.getKey(), field.getValue());
            }
            api.save(RequestBuilder.GSON.fromJson(version, Version.class));
        }
    }

    @Override
    protected void onError(ErrorInfo errorInfo) {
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
