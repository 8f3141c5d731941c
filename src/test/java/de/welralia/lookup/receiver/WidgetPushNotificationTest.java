/*
 * Robolectric tests on the AppTestCase fixture. The widget test creates a desktop widget, lets the
 * library's sync run and puts an owned download on the desk. It then checks the counter, the
 * data-change notice, the factory's items and the intents started by tapping a cover and the
 * library button. The push tests run FcmRegistrationService by hand and check the stored flag, the
 * server's tokens and that no second start follows. HostWidgets replaces AppWidgetManager's notify
 * call only in the test configured with it.
 */
package de.welralia.lookup.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.service.FcmRegistrationService;
import de.welralia.lookup.service.GridDesktopWidgetService;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.NotificationActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.DeviceUtils;

/**
 * The home-screen widget shows the desk and follows its changes and the library's sync; push
 * registration runs once after a library update; a notification's text shows in a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPushNotificationTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Throws ClassCastException when the id is not a TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The launcher's side: hears which collections were told that their data changed. */
    @Implements(AppWidgetManager.class)
    public static class HostWidgets extends ShadowAppWidgetManager {
        /**
         * Static, so it outlives shadow instances. The test clears it just before the step it
         * checks.
         */
        static final List<Integer> changed = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Keeps only the view id, one entry per call. The widget id is dropped.
            changed.add(viewId);
        }
    }

    @Test
    @Config(shadows = HostWidgets.class)
    public void widgetShowsTheDeskAndItsCoversOpenTheReader() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // getViewFor below returns the inflated widget layout, to which the provider's updates are
        // applied.
        int id = widgets.createWidget(DesktopAppWidgetProvider.class, R.layout.widget_desktop);
        // The factory is created before the library runs, as a host would bind it when the widget
        // is placed.
        RemoteViewsService.RemoteViewsFactory grid = Robolectric.setupService(GridDesktopWidgetService.class)
                .onGetViewFactory(new Intent());
        grid.onCreate();
        View widget = widgets.getViewFor(id);
        // Holding the server's monitor keeps the sync from finishing until these asserts have run.
        synchronized (server) {
            // The library's sync waits for the server: progress instead of the grid.
            controller = Robolectric.buildActivity(LibraryActivity.class).setup();
            assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_desktop_progress).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.widget_desktop_grid).getVisibility());
        }
        // Waits outside the lock, so the sync can now finish and the grid replaces progress.
        waitFor(() -> itemView(controller.get(), TITLES.get(0)) != null);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_desktop_grid).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_desktop_progress).getVisibility());
        // A counter of 0 means nothing is on the desk yet.
        assertEquals("0", text(widget, R.id.widget_desktop_counter));

        // Version 2002 is owned and downloaded before the first title's on-desk control is tapped.
        // The reader intent below asserts that this is the version placed.
        putOwnedDownload(2002);
        // Cleared right before the tap, so the check below sees only notices caused by this
        // change.
        HostWidgets.changed.clear();
        layout(controller.get().findViewById(R.id.activity_library_grid));
        itemView(controller.get(), TITLES.get(0)).findViewById(R.id.grid_item_library_on_desk).performClick();
        idle();
        assertEquals("1", text(widget, R.id.widget_desktop_counter));
        // The host reloads the grid when told its data changed.
        assertTrue(HostWidgets.changed.contains(R.id.widget_desktop_grid));
        // The test acts as the host: it calls onDataSetChanged itself, after which the factory
        // reports one item.
        grid.onDataSetChanged();
        assertEquals(1, grid.getCount());

        // The host fills the grid with the factory's items, as collection children (flag 2).
        GridView gridView = widget.findViewById(R.id.widget_desktop_grid);
        // Offline, the cover that the library load kept shows, also to a new factory after the
        // app's process started again with no library load.
        server.stop();
        // onCreate runs again on the same App instance, and no library activity is started after
        // it.
        App.getInstance().onCreate();
        grid = Robolectric.setupService(GridDesktopWidgetService.class).onGetViewFactory(new Intent());
        grid.onCreate();
        assertEquals(1, grid.getCount());
        RemoteViews item = grid.getViewAt(0);
        // addFlags is not public on RemoteViews, so it is called by reflection before apply.
        ReflectionHelpers.callInstanceMethod(item, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
        View cover = item.apply(context, gridView);
        ImageView image = cover.findViewById(R.id.item_widget_desktop_version_cover);
        // The cast fails unless the cover is a BitmapDrawable. A non-null bitmap shows that a
        // stored cover was loaded and not just a placeholder.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The adapter returns the applied cover for every position, so GridView gets a real child
        // to click. The empty list passed to the superclass is never inflated.
        gridView.setAdapter(new ArrayAdapter<View>(context, 0, List.of(cover)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return cover;
            }
        });
        // measure(0, 0) is UNSPECIFIED in both directions. The 480 by 480 layout creates child 0.
        gridView.measure(0, 0);
        gridView.layout(0, 0, 480, 480);
        // Clicking the first item must start ReaderActivity with EXTRA_VERSION_ID 2002, read from
        // the application's started activities.
        gridView.performItemClick(gridView.getChildAt(0), 0, grid.getItemId(0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2002, started.getLongExtra("EXTRA_VERSION_ID", 0));
        // Android 12+ merges the fill-in only into a template made mutable.
        PendingIntent template = PendingIntent.getActivities(context, 0, new Intent[] {new Intent(context, LibraryActivity.class),
                new Intent(context, ReaderActivity.class)}, PendingIntent.FLAG_NO_CREATE);
        assertTrue((shadowOf(template).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        // The widget's library button must start LibraryActivity.
        widget.findViewById(R.id.widget_desktop_library).performClick();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushRegistrationRunsOnceAfterALibraryUpdate() throws Exception {
        // The library update during startLibrary queues the registration service.
        startLibrary();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FcmRegistrationService.class.getName(), service.getComponent().getClassName());
        // The recorded start is not run on its own. It is built here, and handleIntent runs the
        // service's work synchronously.
        Robolectric.buildIntentService(FcmRegistrationService.class, service).create().handleIntent();
        assertTrue(DeviceUtils.isPushRegistered());
        // The server must hold exactly one token, the one the device stored.
        assertEquals(List.of(DeviceUtils.getStoredToken()), server.getPushTokens());

        controller.pause().stop().destroy();
        // Cleared so that a second library start can be seen to start nothing. A null result shows
        // registration runs once the flag is set.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        startLibrary();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void notificationShowsItsTextAndDismissingClosesIt() {
        // createIntent carries the text that the dialog must show.
        ActivityController<NotificationActivity> notification = Robolectric.buildActivity(NotificationActivity.class,
                NotificationActivity.createIntent(context, "Your read right ends tomorrow")).setup();
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertTrue(findText(dialog.getWindow().getDecorView(), "Your read right ends tomorrow") != null);
        // The positive button must dismiss the dialog and finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(notification.get().isFinishing());
    }

    // Faults the jobs rest on.

    @Test
    public void failedPushRegistrationLeavesTheFlagUnset() throws Exception {
        // The server is stopped before the service runs, so its request fails. The flag must stay
        // unset and handleIntent must not throw.
        server.stop();
        Robolectric.buildIntentService(FcmRegistrationService.class,
                new Intent(context, FcmRegistrationService.class)).create().handleIntent();
        assertFalse(DeviceUtils.isPushRegistered());
    }
}
