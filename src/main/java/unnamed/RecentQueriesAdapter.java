/*
 * Lists recent search queries, one plain text row per query, each showing the query string.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.model.SearchQuery;

import java.util.List;

/**
 * The rows of the recent queries: their text.
 */
public class RecentQueriesAdapter extends ArrayAdapter<SearchQuery> {

    public RecentQueriesAdapter(Context context, List<SearchQuery> queries) {
        super(context, android.R.layout.simple_list_item_1, queries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform's simple_list_item_1 row is a single TextView, so the inflated or reused
        // view can be cast, and its default text is then replaced with the query string.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getQueryString());
        return view;
    }
}
