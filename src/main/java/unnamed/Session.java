/*
 * Keeps the server token, user id and endpoint in memory; only the token is also written to the
 * device.
 */
package unnamed;

/**
 * The session with the server: the token sent along with each call, set at login and read back
 * from the device at the app's start.
 */
public class Session {
    private String token;
    private String user;
    private String endpoint;

    public String getToken() {
        return token;
    }

    /** Sets the token and keeps it on the device, so that the next start has the same session. */
    public void setToken(String token) {
        this.token = token;
        // Writing through on every set, null included, keeps the device copy in step with memory.
        DeviceUtils.setToken(token);
    }

    public boolean isLoggedIn() {
        // Depends on the token alone; a user id set without a token still counts as logged out.
        return token != null;
    }

    /** The signed-in user's id; null when nobody is signed in. */
    public void setUser(String user) {
        this.user = user;
    }

    /** The endpoint the session talks to. */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /** The session keeps its own state: reset() on it forgets the token. */
    public Session getStore() {
        return this;
    }

    public void reset() {
        // Clears the token both in memory and on the device, through setToken.
        setToken(null);
    }
}
