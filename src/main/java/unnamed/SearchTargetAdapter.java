/*
 * Feeds the search target spinner with the three Item values, each shown by its label string.
 * Items in the disabled list still appear but cannot be chosen. ArrayAdapter builds both the
 * closed spinner view and each drop-down row, and this adapter then relabels them. Drop-down rows
 * are also greyed out through isEnabled.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.SearchQuery;

import java.util.List;

/**
 * The search targets of the target spinner; disabled ones are shown but cannot be picked.
 */
public class SearchTargetAdapter extends ArrayAdapter<SearchTargetAdapter.Item> {
    /**
     * Checked with contains, so an item is disabled whenever it appears here, whatever the order.
     */
    private final List<Item> disabled;

    public SearchTargetAdapter(Context context, List<Item> items, List<Item> disabled) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.disabled = disabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabled.contains(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = label(super.getDropDownView(position, convertView, parent), position);
        // Only drop-down rows get greyed; the closed spinner's own view keeps its enabled look.
        view.setEnabled(isEnabled(position));
        return view;
    }

    /**
     * The cast holds because both platform spinner layouts set in the constructor are TextViews;
     * setText with the int loads the label's string resource.
     */
    private View label(View view, int position) {
        ((android.widget.TextView) view).setText(getItem(position).label);
        return view;
    }

    public enum Item {
        VERSION(SearchQuery.Target.VERSION, R.string.search_target_version),
        DESKTOP(SearchQuery.Target.DESKTOP, R.string.search_target_desktop),
        LIBRARY(SearchQuery.Target.LIBRARY, R.string.search_target_library);

        public final SearchQuery.Target target;
        /**
         * A string resource id, not the text itself.
         */
        final int label;

        Item(SearchQuery.Target target, int label) {
            this.target = target;
            this.label = label;
        }

        public static Item from(SearchQuery.Target target) {
            for (Item item : values()) {
                if (item.target == target) {
                    return item;
                }
            }
            // Reached when no Item carries the target, for example for null, so callers must
            // handle a null result.
            return null;
        }
    }
}
