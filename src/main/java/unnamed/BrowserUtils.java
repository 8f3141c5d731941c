/*
 * Both public methods build the same ACTION_VIEW intent from the page the reader service reports;
 * openAccountsPage checks nothing itself, so canOpenAccountsPage tells whether starting it can
 * succeed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.welralia.lookup.App;

/**
 * Opens the readers' accounts web page in the browser.
 */
public class BrowserUtils {

    public static boolean canOpenAccountsPage(Context context) {
        String page = App.getReaderService().getAccountsPage();
        // False when the service has no page, or when no installed app can show the URL.
        return page != null && viewIntent(page).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openAccountsPage(Context context) {
        context.startActivity(viewIntent(App.getReaderService().getAccountsPage()));
    }

    private static Intent viewIntent(String page) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page));
    }
}
