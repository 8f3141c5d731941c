/*
 * Shows either the search help or the about page in a WebView, chosen by the int type that start
 * puts in the intent. The action bar shows a title and a back button that finishes the activity.
 * The about page uses a file for the app language from content storage if that file exists, and
 * otherwise a page bundled in the assets. The search help URL comes from a string resource. A type
 * that matches no case sets no title and loads nothing.
 */
package de.welralia.lookup.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.io.File;

import unnamed.LocaleUtils;

/**
 * Shows local html content like the about page or the search help.
 */
public class LocalHtmlActivity extends BaseActivity {

    /**
     * Defines which type of html content shall be shown.
     */
    public static final int TYPE_SEARCH_HELP = 0;
    /**
     * These values are stored under EXTRA_CONTENT_TYPE and picked by the switch in onCreate.
     */
    public static final int TYPE_ABOUT = 1;

    private final View.OnClickListener backClickListener = this::onBackClicked;

    private void onBackClicked(View view) {
        finish();
    }

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, LocalHtmlActivity.class);
        intent.putExtra("EXTRA_CONTENT_TYPE", type);
        context.startActivity(intent);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = requireActionBar();
        actionBar.setCustomView(R.layout.view_actionbar_html);
        View view = actionBar.getCustomView();
        // The back button finishes the activity.
        view.findViewById(R.id.actionbar_html_back).setOnClickListener(backClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        // The default -1 matches no case, so a missing extra leaves the page empty.
        int type = getIntent().getIntExtra("EXTRA_CONTENT_TYPE", -1);
        // Read from the custom view that setupActionBar installs, which must already be in place
        // here.
        TextView title = requireActionBar().getCustomView().findViewById(R.id.actionbar_html_title);
        WebView webView = (WebView)findViewById(R.id.activity_html_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // A wide viewport plus overview mode fit the page to the screen width, and text autosizing
        // keeps the text readable at that scale.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        String htmlUrl = null;
        switch (type) {
            case TYPE_ABOUT:
                title.setText(R.string.html_title_about);
                // The language code of the app locale, such as "de", picks which about file is
                // looked up.
                String language = LocaleUtils.getLocale(getResources()).getLanguage();
                File aboutFile = App.getContentManager().getFileStorage().getAboutFile(language);
                if(aboutFile != null && aboutFile.exists()) {
                    // load the local html file
                    webView.getSettings().setAllowFileAccess(true); //needs to be allowed if local resources are loaded from the file system
                    htmlUrl = "file:///" + aboutFile.getAbsolutePath();
                } else {
                    // load a static page which is shipped with the app
                    htmlUrl = "file:///android_asset/about.html";
                }
                break;
            case TYPE_SEARCH_HELP:
                title.setText(R.string.html_title_search_help);
                htmlUrl = getString(R.string.local_search_help_html);
                break;
        }
        // Stays null only when the type matched neither case.
        if (htmlUrl != null) {
            webView.loadUrl(htmlUrl);
        }
    }
}
