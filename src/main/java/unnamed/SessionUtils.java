/*
 * Handles an expired session by dropping the token and then showing a dialog whose button opens
 * the accounts screen for a new login.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.AccountsActivity;

public class SessionUtils {

    /** Forgets the session's token and asks the user to log in again on the accounts screen. */
    public static void handleSessionExpired(Activity activity) {
        // The reset runs first, so the token is gone even if the user closes the dialog without
        // pressing the button.
        App.getSession().reset();
        new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_title_information)
                .setMessage(R.string.session_expired)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white,
                        v -> activity.startActivity(new Intent(activity, AccountsActivity.class)))
                .create()
                .show();
    }
}
