/*
 * Shows the privacy text in a WebView, loading a localized HTML file from app storage for the
 * current locale's language when one exists and the bundled privacy.html asset otherwise.
 */
package de.welralia.lookup.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.base.BaseFragment;

import java.io.File;

import unnamed.LocaleUtils;

public class AccountsPrivacyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.fragment_accounts_privacy, viewGroup, false);
        WebView webview = view.findViewById(R.id.privacy_webview);

        // setup webview
        WebSettings settings = webview.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUseWideViewPort(true);
        // Together with setUseWideViewPort, this starts the page zoomed out so its full width fits
        // the screen.
        settings.setLoadWithOverviewMode(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        String lang = LocaleUtils.getLocale(getResources()).getLanguage();
        File privacy = App.getDataManager().getStorage().getPrivacyFile(lang);
        String url;
        if (privacy != null && privacy.exists()) {
            // File access is turned on only in the branch that loads the stored file.
            webview.getSettings().setAllowFileAccess(true);
            url = "file:///" + privacy.getAbsolutePath();
        } else {
            url = "file:///android_asset/privacy.html";
        }
        webview.loadUrl(url);

        return view;
    }
}
