/*
 * Shows a splash layout and, two seconds after each start, opens the library screen, handing on
 * the launch intent's data and extras. When no app-specific external storage directory is
 * available, it shows a notice and finishes instead. The launch is posted in onStart and removed
 * in onStop, so leaving the screen before the delay ends cancels it.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.feuertrutz.brandschutzatlas.R;

public class SplashActivity extends Activity {

    private Handler              handler;
    private Runnable launchTask = () -> launchLibrary();

    private void launchLibrary() {
        Intent intent = new Intent(this, LibraryActivity.class);
        // The data URI is dropped when the activity was launched from history, so only a fresh
        // launch hands its URI on.
        if (getIntent().getData() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            intent.setData(getIntent().getData());
        }
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler = new Handler();
        if (getExternalFilesDir(null) == null) {
            Toast.makeText(this, R.string.notification_storage_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(launchTask, 2000);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(launchTask);
        super.onStop();
    }
}
