package unnamed;

import com.google.gson.JsonObject;

import de.welralia.lookup.App;

/**
 * The server's push registration.
 */
public class PushApi {

    /** Registers the device's push token with the server; blocks until the server answers. */
    public void register(String token) throws ErrorInfo {
        RequestBuilder builder = new RequestBuilder(App.getSettings().getServerUrl());
        builder.setPath("push");
        builder.setAction("register");
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        builder.setBody(body);
        builder.send(App.getSession().getToken());
    }
}
