package unnamed;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

/**
 * The stored reader account: its login, password and login provider. With no reader stored the
 * login is null and the provider is NONE, never null.
 */
public class ReaderAccount {
    private String login;
    private String password;
    private ReaderLoginProvider loginProvider = new ReaderLoginProvider(SocialNet.NONE);
    private boolean loggedIn;

    /** A plain (email) login after sign-in; all nulls and false after sign-out. */
    public void set(String login, String password, boolean loggedIn) {
        this.login = login;
        this.password = password;
        this.loginProvider = new ReaderLoginProvider(SocialNet.NONE);
        this.loggedIn = loggedIn;
    }

    /** A login through a social network, an OpenID provider or RABRS. */
    public void set(String login, String password, ReaderLoginProvider loginProvider) {
        set(login, password, true);
        this.loginProvider = loginProvider;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public ReaderLoginProvider getLoginProvider() {
        return loginProvider;
    }

    /** False also while a login is stored but its session is not valid. */
    public boolean isLoggedIn() {
        return loggedIn;
    }
}
