/*
 * Keeps one child per row of a BaseAdapter in a vertical LinearLayout. refresh rebuilds the
 * children whenever the adapter reports a change or is replaced. The observer is registered only
 * on the current adapter, so the old one stops driving this view.
 */
package de.welralia.lookup.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A list that does not scroll by itself: one child per adapter row, stacked vertically, for use
 * inside a scroll view. It redraws when the adapter's data changes.
 */
public class ScheduleView extends LinearLayout {
    private BaseAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            // Without this, the old adapter would keep refreshing this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        refresh();
    }

    /** Binds every row again, reusing the row views it has. */
    public void refresh() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            // The existing child at the same index is passed as convertView, so an adapter that
            // reuses it causes no view change.
            View row = adapter.getView(i, old, this);
            // A different view replaces the child at i and keeps the order.
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(row, i);
            }
        }
        // Surplus children go from the end: e.g. 5 children and 3 rows remove index 3 twice. A
        // null adapter counts 0 rows and removes all children.
        while (getChildCount() > count) {
            removeViewAt(count);
        }
    }
}
