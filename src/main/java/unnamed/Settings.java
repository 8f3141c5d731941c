package unnamed;

/**
 * How this build of the app is set up, and the connection it has now.
 */
public class Settings {
    /** The connection found by the last App.isOnline() check. */
    public static ConnectionType connectionType = ConnectionType.WIFI;
    /** Who may read the library and the news. */
    public static AccessMode accessMode = AccessMode.OPEN;
    /** Whether PAK accounts can be used. */
    public static AccessState accessState = AccessState.AVAILABLE;
    /** Whether a PAK activation asks for a password. */
    public static PasswordPolicy passwordPolicy = PasswordPolicy.REQUIRED;
    /** How readers log in. */
    public static LoginSystem loginSystem = LoginSystem.NONE;
    /** How the server session is authorised. */
    public static AuthType authType = AuthType.NONE;
}
