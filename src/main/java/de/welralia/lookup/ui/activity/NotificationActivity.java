/*
 * Shows a notification text in a dialog without an action bar, and finishes the activity once the
 * dialog is dismissed in any way. createIntent only builds the intent with the text extra, so the
 * caller decides how to start it.
 */
package de.welralia.lookup.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.radaee.viewlib.R;

import de.welralia.lookup.ui.activity.base.BaseActivity;

import unnamed.AlertDialogBuilder;

public class NotificationActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    public static Intent createIntent(Context context, String notificationText){
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("EXTRA_NOTIFICATION_TEXT", notificationText);
        return intent;
    }

    @Override
    protected void setupActionBar() {
        // no action bar needed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String notificationText = getIntent().getStringExtra("EXTRA_NOTIFICATION_TEXT");
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setMessage(notificationText);
        // The title string comes from the imported viewer library's R class, while the button
        // resources are fully qualified with the app's R class.
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(com.feuertrutz.brandschutzatlas.R.string.ok,
                com.feuertrutz.brandschutzatlas.R.drawable.ic_done_white, null);
        AlertDialog dialog = builder.create();
        // Because the listener is on the dialog itself, OK, back and any other dismissal all end
        // up in onDismiss.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
    
}
