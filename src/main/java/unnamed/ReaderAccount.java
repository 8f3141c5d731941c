package unnamed;

import com.softproduct.mylbw.api.impl.dto.ReaderLoginProvider;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

/**
 * The stored reader account: its login, password and login provider. With no reader stored the
 * login is null and the provider is NONE, never null.
 */
public class ReaderAccount {
    // TODO(accounts): filled in and cleared by reader login and logout.
    private String login;
    private String password;
    private ReaderLoginProvider loginProvider = new ReaderLoginProvider(SocialNet.NONE);
    private boolean loggedIn;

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
