/*
 * Tests ErrorMessages, which turns a server error key into an alert dialog: a known key, here
 * given in mixed case, shows its own string resource under the error title, while an unknown key
 * or an ErrorInfo without a key shows the string resource the caller passes as fallback.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * findViewById finds the dialog's views only after show has built its layout, so the dialog is
     * shown first and then the text of the view with the given id is read.
     */
    private String shown(AlertDialogBuilder builder, int id) {
        AlertDialog dialog = builder.show();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aKnownKeyInAnyCaseShowsItsMessageUnderTheErrorTitle() {
        // The key is spelled in mixed case and must still lead to the pak_is_blocked message, not
        // to the fallback.
        AlertDialogBuilder builder = ErrorMessages.showErrorMessage(context, "PAK.Is.Blocked", R.string.something_went_wrong);

        assertEquals(context.getString(R.string.pak_is_blocked), shown(builder, R.id.dialog_alert_message));
        assertEquals(context.getString(R.string.dialog_title_error), shown(builder, R.id.dialog_alert_title));
    }

    @Test
    public void anUnknownOrMissingKeyShowsTheCallersText() {
        String expected = context.getString(R.string.something_went_wrong);
        assertEquals(expected, shown(ErrorMessages.showErrorMessage(context, "no.such.key", R.string.something_went_wrong), R.id.dialog_alert_message));
        // An ErrorInfo built with null carries no key and is expected to take the same fallback
        // path as an unknown key.
        assertEquals(expected, shown(ErrorMessages.showErrorFromException(context, new ErrorInfo(null), R.string.something_went_wrong), R.id.dialog_alert_message));
    }
}
