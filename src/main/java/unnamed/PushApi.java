/*
 * Posts the token as JSON through RequestBuilder on the calling thread. The answer is ignored, and
 * any failure comes out as ErrorInfo.
 */
package unnamed;

import com.google.gson.JsonObject;

/**
 * The server's push registration.
 */
public class PushApi {

    /** Registers the device's push token with the server; blocks until the server answers. */
    public void register(String token) throws ErrorInfo {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        RequestBuilder.send("push", "register", body);
    }
}
