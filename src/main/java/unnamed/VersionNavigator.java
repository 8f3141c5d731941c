package unnamed;

import android.app.Activity;
import android.content.Intent;

import de.welralia.lookup.ui.activity.LibraryActivity;

/**
 * Leads from a page a version cannot show to where the user can get it.
 */
public class VersionNavigator {

    /** Opens the shop for the version. */
    public static void openShop(Activity activity, long versionId) {
        // TODO(shop): open the purchase of the version.
    }

    /** Opens the library. */
    public static void openDefault(Activity activity) {
        Intent intent = new Intent(activity, LibraryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
