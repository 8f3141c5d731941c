/*
 * Two static routes away from a screen. openShop shows a PurchaseVersionFragment for a version id
 * as a dialog on the activity's support fragment manager, and openDefault starts LibraryActivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

/**
 * Leads from a page a version cannot show to where the user can get it.
 */
public class VersionNavigator {

    /** Opens the shop for the version. */
    public static void openShop(Activity activity, long versionId) {
        // The cast requires a FragmentActivity; any other Activity throws ClassCastException here.
        PurchaseVersionFragment.newInstance(versionId).show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseVersionFragment.TAG);
    }

    /** Opens the library. */
    public static void openDefault(Activity activity) {
        Intent intent = new Intent(activity, LibraryActivity.class);
        // With CLEAR_TOP, a LibraryActivity already in the task is brought forward and the
        // activities above it are closed, so repeated calls do not stack libraries.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
