/*
 * Holds a single PushApi, created together with the client and returned on every call.
 */
package unnamed;

/**
 * The server's APIs that the app calls directly.
 */
public class ApiClient {
    private final PushApi pushApi = new PushApi();

    public PushApi getPushApi() {
        return pushApi;
    }
}
