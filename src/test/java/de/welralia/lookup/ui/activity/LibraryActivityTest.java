package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.Gson;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import backend.BackendServer;
import de.welralia.lookup.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The library loads the catalog from the server into the store and lists it, in list and grid
 * mode; pull to refresh loads it again, and offline the stored library stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private static final List<String> TITLES = List.of("Fire Safety Handbook for Public Buildings",
            "Building Code Commentary", "Quarterly Review of Fire Prevention");

    private final BackendServer server = new BackendServer();
    private ActivityController<LibraryActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        App.getSettings().setServerOverride(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private LibraryActivity start() {
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds; background calls deliver there. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_library_document_title);
            if (title != null && title.isShown()) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /**
     * What a finished pull does: the layout tells its refresh listener. (The gesture itself ends in
     * a spinner animation that Robolectric does not draw.)
     */
    private static void pullToRefresh(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void showsTheServersCatalogInListAndGridMode() throws Exception {
        LibraryActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.activity_library_grid);

        waitFor(() -> shownTitles(list).containsAll(TITLES));
        assertEquals(3, App.getDatabase().query(Document.class, "TRUE").size());
        assertEquals(4, App.getDatabase().query(Version.class, "TRUE").size());
        // A phone starts in list mode: each item takes the whole row.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth() + 2 * spacing(activity));

        activity.getActionBar().getCustomView().findViewById(R.id.activity_library_mode_grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        assertTrue(shownTitles(list).containsAll(TITLES));
        assertTrue(list.getChildAt(0).getWidth() < list.getWidth() / 2);

        activity.getActionBar().getCustomView().findViewById(R.id.activity_library_mode_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth() + 2 * spacing(activity));
    }

    private static int spacing(LibraryActivity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.library_item_spacing);
    }

    @Test
    public void pullToRefreshReloadsKeepingLocalStateAndOfflineTheStoredLibraryStays() throws Exception {
        LibraryActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.activity_library_grid);
        waitFor(() -> shownTitles(list).containsAll(TITLES));
        // A title changed in the store since, and a version put on the desk here.
        App.getDatabase().save(new Gson().fromJson("{documentId: 1002, title: 'Old title'}", Document.class));
        App.getSyncManager().markVersion(2001);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.library_refresh);
        pullToRefresh(refresh);
        waitFor(() -> "Building Code Commentary".equals(
                App.getDatabase().query(Document.class, "document_id = ?", 1002L).get(0).getTitle()));
        assertTrue(App.getDatabase().query(Version.class, "version_id = ?", 2001L).get(0).isOnDesk());

        server.stop();
        pullToRefresh(refresh);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_message);
        assertEquals(activity.getString(R.string.server_not_available), message.getText().toString());
        assertTrue(shownTitles(list).containsAll(TITLES));
    }
}
