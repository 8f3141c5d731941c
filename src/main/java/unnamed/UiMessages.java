/*
 * Static helpers that show a long toast or build alert dialogs with titles, messages and icon
 * buttons taken from resources. Only the confirmation and buy dialogs act on a button; the others
 * only inform.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

/**
 * Short messages and questions to the user.
 */
public class UiMessages {

    public static void showText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * message is a string resource id, resolved with the context before it is shown.
     */
    public static void showMessage(Context context, int message) {
        showText(context, context.getString(message));
    }

    /** Asks the question; the listener runs on "yes" only. */
    public static void showConfirmation(Context context, int message, View.OnClickListener onConfirmed) {
        // Only the yes button carries a listener; the no button gets none of its own.
        new AlertDialogBuilder(context)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(message)
                .setPositiveButton(R.string.yes, R.drawable.ic_done_white, onConfirmed)
                .setNegativeButton(R.string.no, R.drawable.ic_delete_white, null)
                .create()
                .show();
    }

    /**
     * Only informs; the OK button carries no listener.
     */
    public static void showLoginRequired(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.dialog_title_information)
                .setMessage(R.string.login_required)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }

    /** The page is only in the full version: offers to buy it. */
    public static void showBuyVersion(Activity activity, long versionId) {
        // The activity must be a FragmentActivity, because the buy button casts it to show the
        // purchase fragment. The cast happens only when that button is pressed.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_title_information)
                .setMessage(R.string.page_not_available_buy)
                .setPositiveButton(R.string.document_info_buy, R.drawable.ic_done_white,
                        v -> PurchaseVersionFragment.newInstance(versionId)
                                .show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseVersionFragment.TAG))
                .setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null)
                .create()
                .show();
    }

    /**
     * Same as the buy dialog, but with no offer to purchase.
     */
    public static void showPageNotAvailable(Activity activity) {
        new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_title_information)
                .setMessage(R.string.page_not_available)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .create()
                .show();
    }
}
