/*
 * Feeds the mark spinner. getView draws the closed spinner and getDropDownView the open list, both
 * through row, which reuses a TextView and sets its left icon and its text. The collapsed flag
 * decides whether the closed spinner shows titles; changing it redraws the spinner.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The mark spinner's items; a null item stands for "no mark". Collapsed, the spinner shows only
 * the icon of the chosen mark; open, each row shows icon and title.
 */
public class MarkTypeAdapter extends BaseAdapter {
    private final Context context;
    private final List<MarkType> items;
    private boolean collapsed = true;

    public MarkTypeAdapter(Context context, List<MarkType> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * With false, the closed spinner shows the title next to the icon; notifyDataSetChanged makes
     * it redraw with the new flag.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because MarkType carries no id of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, collapsed);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, false);
    }

    private View row(int position, View convertView, boolean iconOnly) {
        // Only a TextView is reused; any other recycled view is replaced with a new one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        MarkType item = items.get(position);
        // 8 dp in pixels: at density 2.0 this is 16 px, used for the padding and the icon gap.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setCompoundDrawablesWithIntrinsicBounds(item == null ? null : item.getIcon(), null, null, null);
        // A null item gives an empty row with no icon, which is the no-mark entry.
        view.setText(item == null || iconOnly ? "" : item.getTitle());
        return view;
    }
}
