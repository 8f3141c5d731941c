/*
 * Keeps one Gson instance and reuses it for every fromJson call, which returns an object of the
 * requested class.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * Reads JSON text into objects with Gson; JSON numbers in an Object become Double.
 */
public class JsonConverter {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
