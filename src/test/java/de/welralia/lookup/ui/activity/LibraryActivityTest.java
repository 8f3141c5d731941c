/*
 * Runs the library screen under Robolectric against the base class's test server, and checks what
 * the screen shows and what the store holds. Every test starts the activity through start(), then
 * waits on polled conditions, because loading finishes after setup returns. Stored rows are read
 * through App.getDatabase() to check counts and saved fields, and alerts are found among the
 * dialogs ShadowDialog has recorded.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.Gson;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.LibraryUpdateState;
import unnamed.SyncManager;

/**
 * The library loads the catalog from the server into the store and lists it, in list and grid
 * mode; pull to refresh loads it again, and offline the stored library stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest extends AppTestCase {
    /**
     * setup() creates, starts, resumes and shows the activity in one call; the controller is kept
     * in the inherited field so later steps can reach the current instance.
     */
    private LibraryActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        return controller.get();
    }

    /**
     * What a finished pull does: the layout tells its refresh listener. (The gesture itself ends in
     * a spinner animation that Robolectric does not draw.)
     */
    private static void pullToRefresh(SwipeRefreshLayout refresh) throws Exception {
        // The private field is looked up by its name, so a renamed field makes getDeclaredField
        // throw before any assertion runs; with no listener set, get returns null and the
        // onRefresh call throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void showsTheServersCatalogInListAndGridMode() throws Exception {
        LibraryActivity activity = start();
        // List and grid mode share this one RecyclerView and only its layout changes, so the same
        // reference is checked in both modes.
        RecyclerView list = activity.findViewById(R.id.activity_library_grid);

        // The catalog arrives from the server after setup returns, so the shown titles are polled
        // rather than asserted at once.
        waitFor(() -> shownTitles(list).containsAll(TITLES));
        // The condition TRUE returns every row: the catalog stores three documents with four
        // versions between them, so one document has two versions.
        assertEquals(3, App.getDatabase().query(Document.class, "TRUE").size());
        assertEquals(4, App.getDatabase().query(Version.class, "TRUE").size());
        // A phone starts in list mode: each item takes the whole row.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth() + 2 * spacing(activity));

        // The mode buttons sit in the action bar's custom view, not in the activity layout, so
        // they are looked up there.
        activity.getActionBar().getCustomView().findViewById(R.id.activity_library_mode_grid).performClick();
        // idle runs the work the click posted, and layout measures the list again, so child widths
        // reflect the new mode before they are compared.
        idle();
        layout(list);
        assertTrue(shownTitles(list).containsAll(TITLES));
        // A grid item narrower than half the list means at least two columns fit across; the exact
        // column count is not pinned.
        assertTrue(list.getChildAt(0).getWidth() < list.getWidth() / 2);

        activity.getActionBar().getCustomView().findViewById(R.id.activity_library_mode_list).performClick();
        idle();
        layout(list);
        // Back in list mode the list width equals one item plus spacing on both sides, e.g. a 1080
        // px list with 16 px spacing holds items 1048 px wide.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth() + 2 * spacing(activity));
    }

    /** The account check and the version sync both load the library at its start: one fetch. */
    @Test
    public void anOfflineStartFetchesOnceAndShowsOneAlert() throws Exception {
        // With the server stopped before start, every request fails, so both start-up paths meet
        // the offline case.
        server.stop();
        AtomicBoolean synced = new AtomicBoolean();
        // The listener is registered before start, so a sync that completes during setup cannot be
        // missed.
        App.getSyncManager().addListener(new SyncManager.Listener() {
            @Override
            public void onSyncCompleted() {
                synced.set(true);
            }
        });
        LibraryActivity activity = start();
        // Both the sync and the library update must be finished, so every alert either path could
        // show has been posted before dialogs are counted.
        waitFor(() -> synced.get() && App.getServices().getLibraryUpdateState().getState() == LibraryUpdateState.Status.FINISHED);
        idle();
        String offline = activity.getString(R.string.server_not_available);
        // Only dialogs whose alert message equals the offline text are counted, so other dialogs
        // cannot change the result.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> {
            TextView message = dialog.findViewById(R.id.dialog_alert_message);
            return message != null && offline.contentEquals(message.getText());
        }).count());
    }

    /**
     * The spacing is read in pixels from resources, so the width checks hold at any simulated
     * density.
     */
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
        // The desk flag on 2001 is local only; the check after the reload shows the refresh kept
        // it while it rewrote server fields.
        App.getSyncManager().markVersion(2001);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.library_refresh);
        pullToRefresh(refresh);
        // Document 1002 carrying the server's title again shows that the pull ran a full reload
        // into the store.
        waitFor(() -> "Building Code Commentary".equals(
                App.getDatabase().query(Document.class, "document_id = ?", 1002L).get(0).getTitle()));
        assertTrue(App.getDatabase().query(Version.class, "version_id = ?", 2001L).get(0).isOnDesk());

        // The second pull runs with the server stopped, so it must fail; the stored titles still
        // being listed afterwards is the offline check.
        server.stop();
        pullToRefresh(refresh);
        // Waiting until the latest dialog is showing keeps its message from being read before the
        // alert is up.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_message);
        assertEquals(activity.getString(R.string.server_not_available), message.getText().toString());
        assertTrue(shownTitles(list).containsAll(TITLES));
    }
}
