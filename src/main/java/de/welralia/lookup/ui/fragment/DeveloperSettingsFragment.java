/*
 * Offers a developer settings screen built from a preference XML. While it is started it listens
 * to the default shared preferences, and any change clears the developer overrides in App and
 * refreshes the summaries of five "use default" entries with App's default values. A click on the
 * ifv entry stores a newly generated value, and the reader-pak switch turns Feature.READER_PAKS on
 * or off. onCreate also resets the server override and debug mode in DeviceUtils.
 */
package de.welralia.lookup.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;

import unnamed.DeviceUtils;
import unnamed.Feature;
import unnamed.IfvGenerator;

public class DeveloperSettingsFragment extends PreferenceFragment {

    /**
     * Kept in a field so the same instance is unregistered in onStop, and because
     * SharedPreferences keeps no strong reference to a registered listener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = (sp, key) ->
            onPreferencesChanged(sp, key);

    private void onPreferencesChanged(SharedPreferences sp, String key) {
        // The key is ignored, so any change resets the overrides.
        App.setDeveloperOverrides(false);
        updateSummaries();
    }

    private boolean onIfvClicked(Preference p) {
        String ifv = IfvGenerator.generate();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // While started, this write also reaches preferenceChangeListener, which refreshes the
        // summaries.
        sp.edit().putString("dev_ifv", ifv).apply();
        return true;
    }

    private static boolean onReaderPaksToggled(Preference p, Object newValue) {
        // The value comes from a two-state preference, so it is a Boolean; returning true lets the
        // preference store it.
        if ((Boolean) newValue) {
            App.getFeatures().enable(Feature.READER_PAKS);
        } else {
            App.getFeatures().disable(Feature.READER_PAKS);
        }
        return true;
    }

    private void updateSummaries() {
        // Each key must exist in the preference XML, or findPreference returns null.
        Preference server = findPreference("dev_server_use_default");
        server.setSummary(App.getDefaultServer());
        Preference bid = findPreference("dev_bid_use_default");
        bid.setSummary(App.getDefaultBid());
        Preference ifv = findPreference("dev_ifv_use_default");
        ifv.setSummary(App.getDefaultIfv());
        Preference oauthUrl = findPreference("dev_oauth_url_use_default");
        oauthUrl.setSummary(App.getDefaultOauthUrl());
        Preference oauthKey = findPreference("dev_oauth_key_use_default");
        oauthKey.setSummary(App.getDefaultOauthKey());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.developer_preferences);

        findPreference("dev_ifv").setOnPreferenceClickListener(
                p -> onIfvClicked(p)
        );

        findPreference("dev_features_pak_reader_binding")
                .setOnPreferenceChangeListener(
                        (p, newValue) -> onReaderPaksToggled(p, newValue)
                );

        DeviceUtils.setServerOverride(null);
        DeviceUtils.setDebugMode(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so changes are handled only while the screen is
        // started; the summaries are refreshed here to show values changed meanwhile.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(
                preferenceChangeListener
        );
        updateSummaries();
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(
                preferenceChangeListener
        );
        super.onStop();
    }
}
