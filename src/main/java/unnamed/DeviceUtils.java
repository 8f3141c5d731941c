/*
 * Reads and writes small per-device settings as key/value pairs in the one SharedPreferences
 * object that App's settings hand out, with static getters and setters that all go through
 * preferences(). Each getter supplies its own default for a key that was never written, so a fresh
 * install sees, for example, true for the account prompt and 100 for the text zoom. Setters use
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * read right after a set already sees the new value. The reader session is spread over the token,
 * user id, saved password and login provider keys, and setReader writes the last three in one
 * edit.
 */
package unnamed;

import android.content.SharedPreferences;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;

/**
 * Device facts and the small per-device choices, kept in the app's preferences.
 */
public class DeviceUtils {
    /**
     * Keys under which the values are stored; renaming one leaves the value already saved under
     * the old name unread on installed devices.
     */
    private static final String LANGUAGE = "language";
    private static final String SORT_RULES = "sort_rules";
    private static final String ACCOUNT_PROMPT_PENDING = "account_prompt_pending";
    private static final String ACCOUNT_CONNECTION_ACCEPTED = "account_connection_accepted";
    private static final String PUSH_REGISTERED = "push_registered";
    private static final String PUSH_TOKEN = "push_token";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String SAVED_LOGIN = "saved_login";
    private static final String SAVED_PASSWORD = "saved_password";
    private static final String TOKEN = "token";
    private static final String USER_ID = "user_id";
    private static final String LOGIN_PROVIDER = "login_provider";

    /**
     * Every accessor goes through here, so all keys share the preferences object that
     * App.getSettings() exposes; it is looked up again on each call instead of being held in a
     * field.
     */
    private static SharedPreferences preferences() {
        return App.getSettings().getPreferences();
    }

    /** The language the app's screens use; null until it is saved the first time. */
    public static String getSavedLanguage() {
        return preferences().getString(LANGUAGE, null);
    }

    public static void saveLanguage(String language) {
        preferences().edit().putString(LANGUAGE, language).apply();
    }

    /** The app's language: the saved one, else the default locale's. */
    public static String getLocale() {
        String language = getSavedLanguage();
        // Example: with nothing saved and a default locale whose language is "de", the result is
        // "de"; once saveLanguage("en") has run, "en" is returned whatever the locale.
        return language != null ? language : LocaleUtils.getDefaultLocale().getLanguage();
    }

    public static boolean isTablet() {
        return KeyboardUtils.isTablet(App.getAppContext());
    }

    /** The library's sort rules, packed as SortRules describes. */
    public static int getSortRules() {
        // 0 is what a device that never saved any rules gets back.
        return preferences().getInt(SORT_RULES, 0);
    }

    public static void setSortRules(int rules) {
        preferences().edit().putInt(SORT_RULES, rules).apply();
    }

    /** Whether the library still has to ask before it connects the reader account. */
    public static boolean isAccountPromptPending() {
        // Defaults to true, so a device that never stored the flag counts as still having to ask.
        return preferences().getBoolean(ACCOUNT_PROMPT_PENDING, true);
    }

    public static boolean isAccountConnectionAccepted() {
        return preferences().getBoolean(ACCOUNT_CONNECTION_ACCEPTED, false);
    }

    public static void setAccountConnectionAccepted(boolean accepted) {
        preferences().edit().putBoolean(ACCOUNT_CONNECTION_ACCEPTED, accepted).apply();
    }

    /** Whether the push token is registered with the server. */
    public static boolean isPushRegistered() {
        return preferences().getBoolean(PUSH_REGISTERED, false);
    }

    public static void setTokenRegistered(boolean registered) {
        preferences().edit().putBoolean(PUSH_REGISTERED, registered).apply();
    }

    /** The device's push token; null until one is saved. */
    public static String getStoredToken() {
        return preferences().getString(PUSH_TOKEN, null);
    }

    public static void saveToken(String token) {
        preferences().edit().putString(PUSH_TOKEN, token).apply();
    }

    /** True only on the first call after installation. */
    public static boolean isFirstLaunch() {
        // Reads the flag and then clears it: the first call sees the default true and writes
        // false, so every later call, also after a restart, returns false. Two calls in one start
        // therefore give true and then false.
        boolean first = preferences().getBoolean(FIRST_LAUNCH, true);
        if (first) {
            preferences().edit().putBoolean(FIRST_LAUNCH, false).apply();
        }
        return first;
    }

    /** Whether this device can hold reader accounts. */
    public static boolean supportsReaders() {
        return true;
    }

    /** Whether reader accounts, and so their login providers, are in use. */
    public static boolean isReaderModeEnabled() {
        return true;
    }

    /** Whether a reader login binds the device's PAKs to the reader. */
    public static boolean isAutoBindEnabled() {
        // Decided by the app configuration's READER_PAKS feature, not by a stored preference.
        return App.getConfig().isFeatureEnabled(Feature.READER_PAKS);
    }

    /** The name of the social account the reader logged in with; null if none. */
    public static String getAccountName() {
        return preferences().getString(ACCOUNT_NAME, null);
    }

    public static void setAccountName(String name) {
        preferences().edit().putString(ACCOUNT_NAME, name).apply();
    }

    /** The last reader login, offered again in the login form. */
    public static String getSavedEmail() {
        return preferences().getString(SAVED_LOGIN, null);
    }

    public static void setSavedLogin(String login) {
        preferences().edit().putString(SAVED_LOGIN, login).apply();
    }

    public static void setSavedPassword(String password) {
        preferences().edit().putString(SAVED_PASSWORD, password).apply();
    }

    /** The reader session's token; null after logout. */
    public static String getToken() {
        return preferences().getString(TOKEN, null);
    }

    public static void setToken(String token) {
        preferences().edit().putString(TOKEN, token).apply();
    }

    /** The signed-in reader's login; null after logout. */
    public static String getUserId() {
        return preferences().getString(USER_ID, null);
    }

    public static void setUserId(String userId) {
        preferences().edit().putString(USER_ID, userId).apply();
    }

    public static String getSavedPassword() {
        return preferences().getString(SAVED_PASSWORD, null);
    }

    /** The signed-in reader's login provider, as ReaderLoginProvider.createFromExternalValue reads it. */
    public static String getLoginProvider() {
        return preferences().getString(LOGIN_PROVIDER, null);
    }

    /** Keeps the reader's login, password and login provider; a null login forgets the reader. */
    public static void setReader(String userId, String password, String loginProvider) {
        // One edit, so the three values are saved together; putString with null removes that key,
        // so null arguments make the matching getters return null again.
        preferences().edit().putString(USER_ID, userId).putString(SAVED_PASSWORD, password)
                .putString(LOGIN_PROVIDER, loginProvider).apply();
    }

    /** Whether the reader still hints at signing in (until "don't show again"). */
    public static boolean isAccountDialogEnabled() {
        // The key is written out here and in the setter below, so the two strings must stay
        // identical.
        return preferences().getBoolean("account_dialog_enabled", true);
    }

    public static void setAccountDialogEnabled(boolean enabled) {
        preferences().edit().putBoolean("account_dialog_enabled", enabled).apply();
    }

    /** The read mode's text zoom in percent. */
    public static int loadTextZoom() {
        // 100 is returned until a zoom has been saved.
        return preferences().getInt("text_zoom", 100);
    }

    public static void saveTextZoom(int percent) {
        preferences().edit().putInt("text_zoom", percent).apply();
    }

    /** The name under which the user last shared an annotation group; null if none. */
    public static String loadShareName(SharedPreferences preferences) {
        // Reads from the preferences object passed in, not from preferences(); saveShareName
        // writes through preferences(), so the two meet only when the caller passes that same
        // object.
        return preferences.getString("share_name", null);
    }

    public static void saveShareName(String name) {
        preferences().edit().putString("share_name", name).apply();
    }

    /** The administration screen's section shown last. */
    public static AdministrationActivity.Section loadSection() {
        // The section is stored as its int value and turned back through Section.fromValue; with
        // nothing stored, the default section's value is what gets read.
        return AdministrationActivity.Section.fromValue(
                preferences().getInt("administration_section", AdministrationActivity.Section.getDefault().value));
    }

    public static void saveSection(AdministrationActivity.Section section) {
        preferences().edit().putInt("administration_section", section.value).apply();
    }

    /** The server URL that replaces the default one; null goes back to the default. */
    public static void setServerOverride(String url) {
        // Delegates to the settings object instead of writing a key in this class.
        App.getSettings().setServerOverride(url);
    }

    public static void setDebugMode(boolean enabled) {
        preferences().edit().putBoolean("debug_mode", enabled).apply();
    }
}
