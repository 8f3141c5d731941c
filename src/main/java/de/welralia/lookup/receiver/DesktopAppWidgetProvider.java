/*
 * Builds the home-screen widget. It shows library and desk labels, a counter of versions, and a
 * grid of covers that GridDesktopWidgetService fills. While the sync service is in the STARTED
 * state, a progress view replaces the grid. update() pushes the same views to every placed
 * instance by calling onUpdate on a fresh provider. Tapping the library label opens
 * LibraryActivity, and tapping a grid item opens ReaderActivity stacked on LibraryActivity,
 * carrying the item's fill-in extras.
 */
package de.welralia.lookup.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.service.GridDesktopWidgetService;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;

import unnamed.DeviceUtils;
import unnamed.LocaleUtils;
import unnamed.ServiceStatus;

public class DesktopAppWidgetProvider extends AppWidgetProvider {

    /** Updates the placed widgets and their grids, as after a desk change or a sync. */
    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Holds the ids of all placed instances of this provider; when none are placed the array
        // is empty and onUpdate's loop does nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DesktopAppWidgetProvider.class));
        // A new instance is enough here because onUpdate keeps no per-instance state; it reads
        // everything from App and the arguments.
        new DesktopAppWidgetProvider().onUpdate(context, manager, ids);
    }

    /**
     * The counter reads the same version list that the grid's factory loads, so the number matches
     * the grid's item count when both read at the same time.
     */
    private int getVersionCount() {
        return App.getVersionManager().getVersions().size();
    }

    @Override
    public void onUpdate(Context rawContext, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Wrap the context with the app's locale.
        ContextWrapper context = LocaleUtils.wrapContext(rawContext, DeviceUtils.getLocale());
        for (int appWidgetId : appWidgetIds) {
            // Read again for each widget, so instances updated in one call could differ if the
            // sync state changes during the loop.
            boolean syncRunning = App.getSyncService().getStatus().getState() == ServiceStatus.State.STARTED;
            // Strings come from the locale-wrapped context, while intents and RemoteViews use
            // rawContext, so only the labels follow the app locale.
            String desk = context.getResources().getString(R.string.desk);
            String library = context.getResources().getString(R.string.library_title);
            Intent libraryIntent = new Intent(rawContext, LibraryActivity.class);
            // With CLEAR_TOP, an existing LibraryActivity in the task is brought forward and the
            // activities above it are finished, instead of stacking a second copy.
            libraryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All widgets use request code 0 with an identical intent, so they share one pending
            // intent; it is marked immutable from API 23 (M).
            PendingIntent libraryPendingIntent = PendingIntent.getActivity(
                    rawContext,
                    0,
                    libraryIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0
            );
            Intent serviceIntent = new Intent(rawContext, GridDesktopWidgetService.class);
            // The widget id makes each service intent distinct, which the data URI on the next
            // line exposes to intent matching.
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Encode the extras into the data URI so the intent differs per widget.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            Intent onItemClick = new Intent(rawContext, ReaderActivity.class);
            // The stack puts LibraryActivity before ReaderActivity. Each grid item's fill-in
            // intent is merged into this template, so from API 31 (S) it must be mutable, and
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent.
            PendingIntent onItemClickPendingIntent = TaskStackBuilder.create(rawContext)
                    .addNextIntent(libraryIntent)
                    .addNextIntent(onItemClick)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            // A fresh RemoteViews for each widget, so no state leaks between instances.
            RemoteViews remoteViews = new RemoteViews(rawContext.getPackageName(), R.layout.widget_desktop);
            remoteViews.setTextViewText(R.id.widget_desktop_library, library);
            remoteViews.setTextViewText(R.id.widget_desktop_desk, desk);
            remoteViews.setTextViewText(R.id.widget_desktop_counter, String.valueOf(getVersionCount()));
            remoteViews.setRemoteAdapter(R.id.widget_desktop_grid, serviceIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_desktop_grid, onItemClickPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_desktop_library, libraryPendingIntent);
            // Exactly one of progress and grid is visible, chosen by the sync state read at the
            // top of this iteration.
            if (syncRunning) {
                remoteViews.setViewVisibility(R.id.widget_desktop_progress, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_desktop_grid, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_desktop_progress, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_desktop_grid, View.VISIBLE);
            }
            // Replaces the whole widget layout for this id with the views built above.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // Makes the grid's factory reload the versions, which setRemoteAdapter alone doesn't.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_desktop_grid);
        }
    }
}
