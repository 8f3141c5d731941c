package unnamed;

import android.content.Context;

/**
 * Opens the readers' accounts web page in the browser.
 */
public class BrowserUtils {

    public static boolean canOpenAccountsPage(Context context) {
        // TODO(accounts): true when the server names an accounts page and a browser can open it.
        return false;
    }

    public static void openAccountsPage(Context context) {
        // TODO(accounts): open the server's accounts page in the browser.
    }
}
