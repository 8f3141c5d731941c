package unnamed;

/**
 * The session with the server: the token sent along with each call, set at login.
 */
public class Session {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isLoggedIn() {
        return token != null;
    }
}
