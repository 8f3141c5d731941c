package unnamed;

import android.util.Log;

import com.google.gson.JsonObject;

import de.welralia.lookup.App;

/**
 * Usage figures reported to the server.
 */
public class Statistics {
    private static final String TAG = "Statistics";

    /** Tells the server, in the background, that the app was started for the first time here. */
    public void reportFirstLaunch(ClientInfo clientInfo) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceFamily", clientInfo.getDeviceFamily());
        body.addProperty("deviceModel", clientInfo.getDeviceModel());
        body.addProperty("osVersion", clientInfo.getOsVersion());
        body.addProperty("appVersion", clientInfo.getAppVersion());
        new Thread(() -> {
            RequestBuilder request = new RequestBuilder(App.getSettings().getServerUrl());
            request.setPath("statistics");
            request.setAction("firstLaunch");
            request.setBody(body);
            try {
                request.send(App.getSession().getToken());
            } catch (ErrorInfo e) {
                Log.w(TAG, "first launch not reported: " + e.getMessage());
            }
        }, "statistics").start();
    }
}
