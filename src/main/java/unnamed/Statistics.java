/*
 * Reports a first launch to the server on a background thread, with the client's device family,
 * model, OS version and app version.
 */
package unnamed;

import android.util.Log;

import com.google.gson.JsonObject;

/**
 * Usage figures reported to the server.
 */
public class Statistics {
    private static final String TAG = "Statistics";

    /** Tells the server, in the background, that the app was started for the first time here. */
    public void reportFirstLaunch(ClientInfo clientInfo) {
        // The body is built on the caller's thread, so clientInfo is read before the thread
        // starts.
        JsonObject body = new JsonObject();
        body.addProperty("deviceFamily", clientInfo.getDeviceFamily());
        body.addProperty("deviceModel", clientInfo.getDeviceModel());
        body.addProperty("osVersion", clientInfo.getOsVersion());
        body.addProperty("appVersion", clientInfo.getAppVersion());
        new Thread(() -> {
            try {
                // A failed report is only logged as a warning and is not retried.
                RequestBuilder.send("statistics", "firstLaunch", body);
            } catch (ErrorInfo e) {
                Log.w(TAG, "first launch not reported: " + e.getMessage());
            }
        }, "statistics").start();
    }
}
