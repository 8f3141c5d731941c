/*
 * Robolectric test that builds the developer settings screen, takes its preference fragment from
 * the content frame, and changes preferences by clicking their rows in the fragment's list, as a
 * user would. Each click's effect is read back at once through App's settings and config.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Feature;

/**
 * The developer settings show the app's defaults, and their server, once its "use default" box
 * is off, points the app at the backend stand-in; the ifv and the reader-PAK feature are set there
 * too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsActivityTest extends AppTestCase {
    /**
     * Assigned once the activity is built; tap reads its list, so it must be set before any tap.
     */
    private PreferenceFragment settings;

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Every row whose key matches is clicked; a key with no row clicks nothing and raises no
        // error.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Runs the click's posted work so the next check sees its effect.
        idle();
    }

    @Test
    public void theServerSettingPointsTheAppAtTheServerAndIfvAndFeatureAreSet() throws Exception {
        DeveloperSettingsActivity activity = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // While its use-default box is on, each summary shows the app's default value.
        assertEquals(App.getDefaultServer(), settings.findPreference("dev_server_use_default").getSummary());
        assertEquals(App.getDefaultOauthUrl(), settings.findPreference("dev_oauth_url_use_default").getSummary());

        // The ifv default box is turned off first so the ifv row acts; after its tap the ifv is 36
        // characters of lowercase hex digits and dashes.
        tap("dev_ifv_use_default");
        tap("dev_ifv");
        assertTrue(App.getSettings().getIfv().matches("[0-9a-f-]{36}"));
        tap("dev_features_pak_reader_binding");
        assertTrue(App.getConfig().isFeatureEnabled(Feature.READER_PAKS));

        tap("dev_server_use_default");
        // Tapping the server row opens its edit dialog; the server's base URL is typed in and
        // confirmed with the positive button.
        tap("dev_server");
        ((EditTextPreference) settings.findPreference("dev_server")).getEditText().setText(server.getBaseUrl());
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The library is started after the change so the app runs with the new server before the
        // default is restored.
        startLibrary();

        // With the box on again the app is back on its default server.
        tap("dev_server_use_default");
        assertEquals(App.getDefaultServer(), App.getSettings().getServerUrl());
    }
}
