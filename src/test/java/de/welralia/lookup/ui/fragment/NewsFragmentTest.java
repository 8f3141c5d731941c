/*
 * Robolectric tests for the library's news button and the background work that fetches news. The
 * first test waits for the unread badge and opens the `NewsFragment` found by its tag. It then
 * taps an item and checks three things: the item's `index.html` reached the `WebView`, the stored
 * row is viewed, and the badge count dropped. The second test switches the static access mode and
 * expects the no-access dialog instead of the fragment. The third test runs the `NewsSyncWorker`
 * once through `WorkManager` and checks the news and files it stored.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.News;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.service.NewsSyncWorker;
import de.welralia.lookup.ui.activity.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import unnamed.AccessMode;
import unnamed.Settings;

/**
 * The news from the library's action bar: the server's news listed with an unread badge, an item's
 * page shown and marked viewed, the no-access dialog, and the background sync work.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest extends AppTestCase {

    @Test
    public void tappingANewsItemShowsItsPageMarksItViewedAndTheBadgeDrops() throws Exception {
        LibraryActivity library = startLibrary();
        View bar = library.getActionBar().getCustomView();
        TextView badge = bar.findViewById(R.id.actionbar_library_news_unread_count);
        // The badge fills in asynchronously, so the test waits for it to show and read "3" before
        // tapping; asserting at once could see an empty or hidden badge.
        waitFor(() -> badge.isShown() && "3".contentEquals(badge.getText()));

        bar.findViewById(R.id.actionbar_library_news_btn).performClick();
        idle();
        // `requireView` throws when the fragment has no view, so a missing list fails here rather
        // than as a null later.
        View dialog = ((NewsFragment) library.getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG))
                .requireView();
        findText(dialog, "Building Code Commentary: Supplement 12").performClick();
        idle();

        WebView page = dialog.findViewById(R.id.fragment_dialog_news_viewer_wv);
        // The row is read back from the database by id 502 rather than kept from before the tap,
        // so `isViewed` reflects what the tap stored.
        News news = App.getDatabase().query(News.class, "id = ?", 502L).get(0);
        assertTrue(page.isShown());
        // Only the end of the loaded URL is compared, so any prefix before the file path, such as
        // a scheme, still matches.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(new File(news.getDataDir(), "index.html").getPath()));
        assertTrue(news.isViewed());
        // Three unread minus the one just viewed leaves "2".
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void withoutAccessTheNewsButtonShowsTheNoAccessDialog() throws Exception {
        // `Settings.accessMode` is static and outlives this test, so the `finally` block puts back
        // `OPEN` even when an assertion fails.
        Settings.accessMode = AccessMode.PAK_REQUIRED_FOR_ACCESS;
        try {
            LibraryActivity library = startLibrary();
            View bar = library.getActionBar().getCustomView();
            bar.findViewById(R.id.actionbar_library_news_btn).performClick();
            idle();
            TextView message = shownDialog().findViewById(R.id.dialog_alert_message);
            assertEquals(library.getString(R.string.library_news_alert_no_access), message.getText().toString());
            // With access refused, the badge stays hidden and no fragment is ever added under
            // `NewsFragment.TAG`.
            assertFalse(bar.findViewById(R.id.actionbar_library_news_unread_count).isShown());
            assertNull(library.getSupportFragmentManager().findFragmentByTag(NewsFragment.TAG));
        } finally {
            Settings.accessMode = AccessMode.OPEN;
        }
    }

    @Test
    public void theAppEnqueuesTheNewsSyncWorkWhichStoresTheServersNews() throws Exception {
        WorkManager work = WorkManager.getInstance(App.getAppContext());
        // The work tag is the worker's class name; a non-empty list shows that the app enqueued
        // the sync on its own at start.
        assertFalse(work.getWorkInfosByTag(NewsSyncWorker.class.getName()).get().isEmpty());

        // A fresh one-time request has its own id, so the wait below follows this run alone and
        // not other work that carries the same tag.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(NewsSyncWorker.class);
        work.enqueue(request);
        waitFor(() -> state(work, request) == WorkInfo.State.SUCCEEDED);
        assertEquals(3, App.getDatabase().getNews().size());
        assertTrue(new File(App.getDatabase().getNews().get(0).getDataDir(), "index.html").isFile());
    }

    /**
     * `get()` on the returned future throws checked exceptions, which can't leave the lambda
     * passed to `waitFor`; they are rethrown as `AssertionError` so the test fails with the cause
     * attached.
     */
    private static WorkInfo.State state(WorkManager work, OneTimeWorkRequest request) {
        try {
            return work.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
