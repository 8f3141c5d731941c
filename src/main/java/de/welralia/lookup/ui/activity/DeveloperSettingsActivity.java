/*
 * Puts DeveloperSettingsFragment into the content area on first creation only; after recreation
 * the framework restores the fragment it already holds, and adding again would stack a second one.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import de.welralia.lookup.ui.fragment.DeveloperSettingsFragment;

/**
 * Shows the developer settings; a framework preference screen, so the framework fragment manager
 * holds it.
 */
public class DeveloperSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DeveloperSettingsFragment())
                    .commit();
        }
    }
}
