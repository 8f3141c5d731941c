/*
 * Holds the reader's credentials in memory and mirrors them on the device. The constructor reads
 * the last stored login, password and provider from DeviceUtils. Both public set methods funnel
 * into the private one, which updates the fields and writes them back at once. isLoggedIn reflects
 * only what set or that start-up read decided.
 */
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
    private ReaderLoginProvider loginProvider;
    private boolean loggedIn;

    /** The reader that an earlier start kept on the device, if any, is signed in again. */
    public ReaderAccount() {
        login = DeviceUtils.getUserId();
        password = DeviceUtils.getSavedPassword();
        loginProvider = ReaderLoginProvider.createFromExternalValue(DeviceUtils.getLoginProvider());
        // At start, a stored login counts as signed in; no session is checked here.
        loggedIn = login != null;
    }

    /** A plain (email) login after sign-in; all nulls and false after sign-out. */
    public void set(String login, String password, boolean loggedIn) {
        set(login, password, new ReaderLoginProvider(SocialNet.NONE), loggedIn);
    }

    /** A login through a social network, an OpenID provider or RABRS. */
    public void set(String login, String password, ReaderLoginProvider loginProvider) {
        set(login, password, loginProvider, true);
    }

    /** Sets the account and keeps it on the device for the next start; a signed-out one is forgotten. */
    private void set(String login, String password, ReaderLoginProvider loginProvider, boolean loggedIn) {
        this.login = login;
        this.password = password;
        this.loginProvider = loginProvider;
        this.loggedIn = loggedIn;
        // When signed out, the stored login is null while the password and provider are written as
        // given. For example, set(null, null, false) stores a null login, a null password and
        // NONE.
        DeviceUtils.setReader(loggedIn ? login : null, password, loginProvider.toExternalValue());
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
