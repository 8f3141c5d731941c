package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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
        // TODO(contents): show nested entries collapsed and keep which ones are expanded.
        visibleItems = new int[entries.size()];
        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = i;
        }
    }

    public int[] getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int[] visibleItems) {
        this.visibleItems = visibleItems;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        // TODO(contents): show the entry's title; the model has only its page yet.
        ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(entries.get(position).getElement().getPageDst()));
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
