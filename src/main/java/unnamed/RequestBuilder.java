/*
 * Sends one JSON POST to {server}{path}/{action} and returns the server's JSON answer. The static
 * send fills a builder from the app's server URL and session token. The instance send opens the
 * connection, writes the body, and reads the answer from the normal or the error stream. It turns
 * both transport failures and an "error" key in the answer into ErrorInfo.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.welralia.lookup.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One call to the server: POST {server}/{path}/{action} with a JSON body and the session token.
 * The answer is a JSON object; one with an "error" key becomes an ErrorInfo with that key.
 */
public class RequestBuilder {
    static final Gson GSON = new Gson();
    private final String server;
    private String path;
    private String action;
    private Object body;

    public RequestBuilder(String server) {
        // A trailing slash is added only when missing, so a server of "base" or "base/" both give
        // "base/". Path "reader" with action "providers" then gives "base/reader/providers".
        this.server = server.endsWith("/") ? server : server + "/";
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    /** Sends an action of the app's server with the reader's session token; the body may be null. */
    public static JsonObject send(String path, String action, Object body) throws ErrorInfo {
        RequestBuilder builder = new RequestBuilder(App.getSettings().getServerUrl());
        builder.setPath(path);
        builder.setAction(action);
        builder.setBody(body);
        return builder.send(App.getSession().getToken());
    }

    public JsonObject send(String authToken) throws ErrorInfo {
        JsonObject answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path + "/" + action).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (authToken != null) {
                connection.setRequestProperty("X-Auth-Token", authToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                // A null body is sent as an empty JSON object, so the server always receives a
                // JSON document.
                out.write(GSON.toJson(body != null ? body : new JsonObject()).getBytes(StandardCharsets.UTF_8));
            }
            // Codes of 400 and above are still read as JSON, from the error stream, so the
            // server's "error" key reaches the caller instead of an IOException from
            // getInputStream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                answer = GSON.fromJson(reader, JsonObject.class);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to connect, write, read or parse becomes the single key
            // server.not.available, and the original cause is not kept.
            throw new ErrorInfo("server.not.available");
        }
        JsonElement error = answer.get("error");
        // A JSON null "error" counts as no error.
        if (error != null && !error.isJsonNull()) {
            throw new ErrorInfo(error.getAsString());
        }
        return answer;
    }
}
