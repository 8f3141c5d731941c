/*
 * Lists news items from the app's news store in a fixed-size dialog and shows a chosen item's
 * local index.html in a WebView inside the same dialog. newsId is the shared state: -1 means list
 * view, and any other value is the item being shown. showNews is the one place that switches
 * views. It sets the title, back button, list, empty view and viewer, and drops back to -1 when
 * the item can't be shown. While resumed the fragment listens to the store and refreshes the list
 * on the UI thread. Viewing an unread item marks it read and also calls the dismiss listener.
 */
package de.welralia.lookup.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.base.BaseFixedSizedDialogFragment;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.KeyboardUtils;
import unnamed.NewsAdapter;
import unnamed.NewsStore;

public class NewsFragment extends BaseFixedSizedDialogFragment implements View.OnClickListener, NewsAdapter.NewsAdapterListener, NewsStore.NewsStoreListener {
    public interface NewsDismissListener {
        void onDismissed();
    }

    private static final String ARG_NEWS_ID = "ARG_NEWS_ID";
    private static final String STATE_NEWS_ID = "STATE_NEWS_ID";
    public static final String TAG = NewsFragment.class.getSimpleName();

    /**
     * True only when the args hold an id other than -1 and the news store is enabled.
     */
    public static boolean hasNewsArgument(Bundle args) {
        return args != null && args.containsKey(ARG_NEWS_ID) && args.getLong(ARG_NEWS_ID) != -1 && App.getNewsStore().isEnabled();
    }

    /**
     * Returns the same bundle so calls can be chained.
     */
    public static Bundle putNewsId(Bundle args, long id) {
        args.putLong(ARG_NEWS_ID, id);
        return args;
    }

    /**
     * Reconnects a listener to a dialog found by TAG, for example one the system recreated;
     * returns false if none is shown.
     */
    public static boolean attachDismissListener(NewsDismissListener dismissListener, FragmentManager fm) {
        final Fragment currentFragment = fm.findFragmentByTag(TAG);
        if (currentFragment instanceof NewsFragment) {
            ((NewsFragment) currentFragment).setDismissListener(dismissListener);
            return true;
        }
        return false;
    }

    private View backButton;
    private TextView titleView;
    private NewsAdapter newsAdapter;
    private RecyclerView newsList;
    private View emptyView;
    private WebView webViewer;

    /**
     * -1 means no item is selected and the list is shown.
     */
    private long newsId = -1;

    private NewsDismissListener dismissListener;

    private void showAlert(int title, int message) {
        final AlertDialogBuilder alertBuilder = new AlertDialogBuilder(requireActivity());
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
        alertBuilder.create().show();
    }

    private void showErrorAlert(int message) {
        showAlert(R.string.dialog_title_error, message);
    }

    private boolean hasAccess() {
        return App.getNewsStore().hasAccess();
    }

    private List<News> getNewsList() {
        return App.getNewsStore().getCache().getNews();
    }

    private void showNoAccessAlert() {
        showAlert(R.string.dialog_title_information, R.string.news_dialog_list_alert_no_access);
    }

    private boolean hasSelectedNews() {
        return newsId != -1;
    }

    /**
     * Null args, or args without an id, leave newsId at -1, so the dialog opens on the list.
     */
    public static NewsFragment newInstance(Bundle args, NewsDismissListener dismissListener) {
        final NewsFragment fragment = new NewsFragment();

        if (args != null) {
            // The id goes straight into the field rather than the fragment arguments, so only the
            // saved state written by onSaveInstanceState carries it across recreation.
            fragment.newsId = args.getLong(ARG_NEWS_ID, -1);
        }

        fragment.setDismissListener(dismissListener);

        return fragment;
    }

    public void setDismissListener(NewsDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_news, container, false);
    }

    /**
     * The empty view appears only in list view when the adapter has no items.
     */
    private void refreshList() {
        newsAdapter.setNews(getNewsList(), true);
        emptyView.setVisibility(!hasSelectedNews() && newsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onNewsStoreChanged(List<News> newsList, boolean error) {
        // The refresh is posted to the UI thread because it touches views.
        requireActivity().runOnUiThread(() -> refreshList());
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getNewsStore().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause. Keep the two balanced so the fragment is never registered
        // twice.
        App.getNewsStore().addListener(this);
        // Reloads the list on resume so changes made while paused show up.
        newsAdapter.setNews(getNewsList(), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_NEWS_ID, newsId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.fragment_dialog_news_back);
        backButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.fragment_dialog_news_title);
        emptyView = view.findViewById(R.id.fragment_dialog_news_empty);

        newsList = view.findViewById(R.id.fragment_dialog_news_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        newsList.setHasFixedSize(true);
        newsList.setLayoutManager(layoutManager);
        newsList.addItemDecoration(new DividerItemDecoration(view.getContext(), layoutManager.getOrientation()));
        newsAdapter = new NewsAdapter(getContext(), getNewsList(), hasAccess(), this);
        newsList.setAdapter(newsAdapter);

        webViewer = view.findViewById(R.id.fragment_dialog_news_viewer_wv);
        // File access is enabled so the file URL built in showNews can load.
        webViewer.getSettings().setAllowFileAccess(true);

        if (savedInstanceState != null) {
            newsId = savedInstanceState.getLong(STATE_NEWS_ID);
        }

        // Runs on first creation too; with newsId -1 it lays out the list view.
        showNews(newsId);
    }

    @SuppressLint("RtlHardcoded")
    private void showNews(long newsId) {
        // Without access, any request falls back to the list.
        if (!hasAccess()) {
            newsId = -1;
        }

        final boolean valid = newsId != -1;
        // The item is looked up in the adapter, so it must be in the current list.
        final News newsItem = newsAdapter.findNews(newsId);
        final boolean goodToView;
        String path = null;
        File file = null;
        if (valid && newsItem != null) {
            // The page path is the item's data directory plus "/index.html" as a file URL. It is
            // turned back into a File to check that it exists; a URISyntaxException leaves file
            // null and shows the error alert.
            path = "file:///" + newsItem.getDataDir().getAbsolutePath() + "/index.html";

            try {
                file = new File(new URI(path));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            goodToView = file != null && file.exists();

            if (!goodToView) {
                showErrorAlert(R.string.news_dialog_list_error);
            }
        } else {
            goodToView = false;
        }

        if (goodToView) {
            // Only the first viewing marks the item read, refreshes the rows and fires the
            // listener.
            if (!newsItem.isViewed()) {
                App.getDatabase().markNewsViewed(newsItem);
                newsAdapter.notifyDataSetChanged();
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
            titleView.setText(newsItem.getTitle());
            // 36 dp converted to pixels; for example, density 2.0 gives a 72-pixel left margin for
            // the left-aligned title.
            final float density = getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            lp.leftMargin = (int) (36 * density);
            titleView.setLayoutParams(lp);
        } else {
            titleView.setText(R.string.news_dialog_list_title);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            // The list title is centred with no margin, which undoes the item-view layout.
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            lp.leftMargin = 0;
            titleView.setLayoutParams(lp);
        }

        // As in list mode elsewhere, the back button is hidden on tablets when no item is shown.
        backButton.setVisibility(!goodToView && KeyboardUtils.isTablet(requireContext()) ? View.GONE : View.VISIBLE);
        newsList.setVisibility(goodToView ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(!goodToView && newsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        webViewer.setVisibility(goodToView ? View.VISIBLE : View.GONE);

        if (goodToView) {
            webViewer.loadUrl(path);
        }

        // An item that could not be shown leaves the list selected.
        this.newsId = goodToView ? newsId : -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_dialog_news_back:
                // While an item is shown, back returns to the list; in list view it calls dismiss().
                if (hasSelectedNews()) {
                    // Showing -1 returns to the list and resets the title and views.
                    showNews(-1);
                } else {
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void onNewsClicked(News news) {
        // Access is checked on every click; without it an information alert is shown instead of
        // the item.
        if (hasAccess()) {
            showNews(news.getId());
        } else {
            showNoAccessAlert();
        }
    }

    @Override
    protected float getWidthRatio() {
        return 0.6f;
    }

    @Override
    protected float getHeightRatio() {
        return 0.7f;
    }
}
