/*
 * Shows the words of one page of a document version as generated HTML in a WebView, with back and
 * zoom buttons in the action bar. onCreate either reloads HTML saved in the instance state or
 * starts a LoadPageTask. That task loads and parses the page off the main thread and hands it
 * through pageCallback to showPage, which builds the HTML and loads it. The text zoom is read from
 * DeviceUtils when the views are set up and saved back in onDestroy. The html field keeps the last
 * shown page so onSaveInstanceState can save it.
 */
package de.welralia.lookup.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.util.List;

import unnamed.DeviceUtils;
import unnamed.WordsHtmlBuilder;

/**
 * Shows the words of a page without any other content like pictures in a simple web view.
 */
public class ReadModeActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = ReadModeActivity.class.getSimpleName();

    private WebView webView;

    private View backButton;

    private View zoomOutButton;

    private View zoomInButton;

    /**
     * Null until a page is shown; saved under STATE_HTML so a recreated screen can skip reloading.
     */
    private String html;

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadPageTask loadTask;

    /** Shows the words of the version's document page (0-based). */
    public static void start(Context context, long versionId, int page) {
        context.startActivity(new Intent(context, ReadModeActivity.class).putExtra("EXTRA_VERSION_ID", versionId)
                .putExtra("EXTRA_PAGE_NUMBER", page));
    }

    private void loadHtml(String html) {
        // The HTML is passed as data with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void decreaseZoom() {
        // Steps down by 25 percent with a floor of 75; 100 gives 75, and 90 would give 65, which
        // is clamped to 75.
        int percent = getTextZoom() - 25;
        int min = 75;
        setTextZoom(percent < min ? min : percent);
    }

    private void initViews() {
        webView = (WebView)findViewById(R.id.activity_reader_mode_web_view);
        View view = requireActionBar().getCustomView();
        backButton = view.findViewById(R.id.actionbar_read_mode_back);
        zoomOutButton = view.findViewById(R.id.actionbar_read_mode_zoom_out);
        zoomInButton = view.findViewById(R.id.actionbar_read_mode_zoom_in);
    }

    private int getTextZoom() {
        return webView.getSettings().getTextZoom();
    }

    private void increaseZoom() {
        // Steps up by 25 percent with a ceiling of 500; 490 gives 515, which is clamped to 500.
        int percent = getTextZoom() + 25;
        int max = 500;
        setTextZoom(percent > max ? max : percent);
    }

    private void setupListeners() {
        webView.setOnLongClickListener(this);
        // Turns off the vibration of a long press, which onLongClick consumes anyway.
        webView.setHapticFeedbackEnabled(false);
        // The stored zoom is applied before any HTML is loaded.
        setTextZoom(DeviceUtils.loadTextZoom());
        backButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
    }

    private void showPage(PageData pd) {
        List<Word> words = pd.getWords();
        WordsHtmlBuilder builder = new WordsHtmlBuilder(words);
        String html = builder.build();
        // Stored so onSaveInstanceState can keep it across recreation.
        this.html = html;
        loadHtml(html);
    }

    private void setTextZoom(int zoomFactor) {
        webView.getSettings().setTextZoom(zoomFactor);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        requireActionBar().setCustomView(R.layout.view_actionbar_read_mode);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_read_mode_back:
                finish();
                break;
            case R.id.actionbar_read_mode_zoom_in:
                increaseZoom();
                break;
            case R.id.actionbar_read_mode_zoom_out:
                decreaseZoom();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_mode);
        initViews();
        setupListeners();

        // check if HTML can be restored quickly
        if (savedInstanceState != null) {
            // If the saved HTML is null, because no page had been shown yet, the page is loaded
            // again from the intent.
            String html = savedInstanceState.getString("STATE_HTML");
            if (html != null) {
                this.html = html;
                loadHtml(html);
                return;
            }
        }

        Bundle bundle = getIntent().getExtras();
        long versionId = bundle.getLong("EXTRA_VERSION_ID");
        int pageNumber = bundle.getInt("EXTRA_PAGE_NUMBER");
        loadTask = new LoadPageTask(pageCallback);
        // The arguments go in as Number varargs, and doInBackground reads them back by position:
        // version id first, then page number.
        loadTask.execute(versionId, pageNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancelling makes the task drop its callback, so showPage is never called on a
            // destroyed activity.
            loadTask.cancel(true);
            loadTask = null;
        }
        // Saved so the next read-mode screen starts at the same zoom.
        DeviceUtils.saveTextZoom(getTextZoom());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("STATE_HTML", html);
    }

    @Override
    public boolean onLongClick(View view) {
        // disable long click on web view
        return true;
    }

    private PageCallback<PageData> pageCallback = new PageCallback<PageData>() {
        @Override
        public void onResult(PageData result) {
            showPage(result);
        }
    };

    private interface PageCallback<Result> {

        void onResult(Result result);

    }

    /**
     * Static so the task holds no hidden reference to the activity; it reaches the activity only
     * through its callback.
     */
    private static class LoadPageTask extends AsyncTask<Number, Void, PageData> {

        private PageCallback<PageData> callback;

        LoadPageTask(PageCallback<PageData> callback) {
            this.callback = callback;
        }

        @Override
        protected PageData doInBackground(Number... params) {
            long versionId = params[0].longValue();
            int pageNumber = params[1].intValue();
            PageData pd = App.getDocumentStore().loadPageData(versionId, pageNumber);
            // The words are parsed here on the background thread, so getWords in showPage has them
            // ready.
            pd.parseWordsData();
            return pd;
        }

        @Override
        protected void onPostExecute(PageData pd) {
            // The callback is null once the task has been cancelled.
            if (callback != null) {
                callback.onResult(pd);
            }
        }

        @Override
        protected void onCancelled(PageData pageData) {
            super.onCancelled(pageData);
            callback = null;
        }
    }

}
