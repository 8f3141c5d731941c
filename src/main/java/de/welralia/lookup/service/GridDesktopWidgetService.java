/*
 * Supplies the item views for the desktop widget's grid. Each item shows a version's cover and
 * carries the version id as a fill-in extra, which is merged into the ReaderActivity template set
 * by the widget provider. The factory holds the version list from the version manager: loaded in
 * onCreate, reloaded in onDataSetChanged when the provider calls notifyAppWidgetViewDataChanged,
 * and cleared in onDestroy.
 */
package de.welralia.lookup.service;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageLoader;

public class GridDesktopWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridItemsFactory(
                getApplicationContext(),
                intent);
    }

    class GridItemsFactory implements RemoteViewsService.RemoteViewsFactory {

        private List<Version> versions = new ArrayList<>();
        private Context context;

        /**
         * The intent argument is not used; the factory only needs the context for its package
         * name.
         */
        public GridItemsFactory(Context context, Intent intent) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return versions.size();
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the version ids, which hasStableIds declares stable across reloads.
            return versions.get(position).getVersionId();
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Version version = versions.get(position);
            RemoteViews remoteView = new RemoteViews(
                    context.getPackageName(), R.layout.grid_item_widget_desktop);
            Intent intent = new Intent();
            // Only this extra is filled in; the template supplies the ReaderActivity target and
            // the stack.
            intent.putExtra("EXTRA_VERSION_ID", version.getVersionId());
            remoteView.setOnClickFillInIntent(R.id.item_widget_desktop_version_cover, intent);
            // The cover bitmap is loaded synchronously for each item from its local file path,
            // with the document type passed to the loader.
            remoteView.setImageViewBitmap(R.id.item_widget_desktop_version_cover, ImageLoader.loadBitmap(
                    "file://" + version.getCoverPath(), version.getDocumentType())
            );
            return remoteView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            versions = App.getVersionManager().getVersions();
        }

        @Override
        public void onDataSetChanged() {
            versions = App.getVersionManager().getVersions();
        }

        @Override
        public void onDestroy() {
            versions.clear();
        }

    }
}
