/*
 * List adapter for a tree of contents entries held as one flat array, where each entry's level
 * gives its depth and children directly follow their parent. visibleItems maps each list row to an
 * index into that array. setElements shows only the top-level entries, and tapping an arrow calls
 * toggle, which rebuilds the mapping and refreshes the list. Whether an entry has children or is
 * expanded is derived from the levels of neighbouring entries, not stored.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the table of contents. The visible items are the positions of the shown entries,
 * kept so that the dialog can restore them.
 */
public class TocAdapter extends BaseAdapter {
    private final Context context;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Maps each row position to an entry index, in ascending order; the dialog can read it and
     * hand it back to restore which entries are expanded.
     */
    private int[] visibleItems = new int[0];

    public TocAdapter(Context context) {
        this.context = context;
    }

    public void setElements(JsonTOCElement[] elements) {
        entries.clear();
        if (elements != null) {
            for (JsonTOCElement element : elements) {
                entries.add(new Entry(element));
            }
        }
        // Nested entries start collapsed: only the top entries are shown.
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (level(i) == 0) {
                items.add(i);
            }
        }
        setVisibleItems(items);
    }

    private int level(int index) {
        return entries.get(index).getElement().getLevel();
    }

    private boolean hasChildren(int index) {
        // Because the order is flat, an entry has children exactly when the next entry is deeper.
        return index + 1 < entries.size() && level(index + 1) > level(index);
    }

    private boolean isExpanded(int position) {
        // An entry counts as expanded when the next visible row is deeper than it.
        return position + 1 < visibleItems.length && level(visibleItems[position + 1]) > level(visibleItems[position]);
    }

    /** Shows the entry's direct children, or hides all its shown descendants. */
    private void toggle(int position) {
        List<Integer> items = new ArrayList<>();
        for (int item : visibleItems) {
            items.add(item);
        }
        int index = visibleItems[position];
        if (isExpanded(position)) {
            // Collapsing drops every deeper row after it, so expanded grandchildren disappear too.
            // With levels 0,1,2,1,0 and visible rows 0,1,2,3,4, collapsing row 0 leaves rows 0 and
            // 4.
            while (position + 1 < items.size() && level(items.get(position + 1)) > level(index)) {
                items.remove(position + 1);
            }
        } else {
            int at = position + 1;
            // Expanding inserts only the direct children, in order, and stops at the first entry
            // that is not deeper. With levels 0,1,2,1,0 and visible rows 0,4, expanding row 0
            // gives 0,1,3,4.
            for (int i = index + 1; i < entries.size() && level(i) > level(index); i++) {
                if (level(i) == level(index) + 1) {
                    items.add(at++, i);
                }
            }
        }
        setVisibleItems(items);
        notifyDataSetChanged();
    }

    private void setVisibleItems(List<Integer> items) {
        visibleItems = new int[items.size()];
        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = items.get(i);
        }
    }

    public int[] getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int[] visibleItems) {
        // Takes the array as given, without refreshing the list. Every index in it must exist in
        // the current entries, because getView and getItem look them up.
        this.visibleItems = visibleItems;
    }

    @Override
    public int getCount() {
        return visibleItems.length;
    }

    @Override
    public Object getItem(int position) {
        return entries.get(visibleItems[position]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an id changes when rows are inserted or removed above it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_toc, parent, false);
        int index = visibleItems[position];
        // The start padding is derived from the end padding, which is never changed, so a recycled
        // view gets the right indent for its new level. An end padding of 16 at level 2 gives a
        // start padding of 48.
        TextView title = view.findViewById(R.id.list_item_toc_title);
        title.setText(entries.get(index).getElement().getTitle());
        // Each level is indented by the title's end padding.
        title.setPaddingRelative(title.getPaddingEnd() * (level(index) + 1), title.getPaddingTop(),
                title.getPaddingEnd(), title.getPaddingBottom());
        ImageView expand = view.findViewById(R.id.list_item_toc_expand);
        // INVISIBLE rather than GONE keeps the row's layout the same with or without an arrow.
        expand.setVisibility(hasChildren(index) ? View.VISIBLE : View.INVISIBLE);
        expand.setImageResource(isExpanded(position) ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        // The listener captures this row's position, and a recycled view gets a new listener on
        // every bind.
        expand.setOnClickListener(v -> toggle(position));
        return view;
    }

    public static class Entry {
        private final JsonTOCElement element;

        Entry(JsonTOCElement element) {
            this.element = element;
        }

        public JsonTOCElement getElement() {
            return element;
        }
    }
}
