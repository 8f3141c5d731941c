/*
 * Builds one list row per SearchMatch. Each row shows the document's short title and edition, the
 * match's pages joined with commas and its hit count, and the row of the version the reader shows
 * is bold. The matches and the current version id come from setters. Versions and documents are
 * read from the app's data manager as each row is bound.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the search results: one per version with hits.
 */
public class SearchResultsAdapter extends BaseAdapter {
    private final Context context;
    private List<SearchMatch> matches = new ArrayList<>();
    private SearchQuery.Target target;
    /**
     * -1 until set; a row is bold only when its version id equals this value.
     */
    private long currentVersionId = -1;
    private int currentPage;

    public SearchResultsAdapter(Context context) {
        this.context = context;
    }

    public void setMatches(List<SearchMatch> matches) {
        // The list is used as given, and notifyDataSetChanged is needed for the list view to
        // refresh.
        this.matches = matches;
    }

    public void setTarget(SearchQuery.Target target) {
        this.target = target;
    }

    public void setCurrentVersionId(long versionId) {
        this.currentVersionId = versionId;
    }

    /** The page shown in the reader, 1-based. */
    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; its text and typeface are both set below, so nothing
        // from its previous match stays.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        SearchMatch match = matches.get(position);
        Version version = App.getDataManager().getVersion(match.getVersionId());
        String title = context.getString(R.string.reader_title_edition_pattern,
                App.getDataManager().getDocument(version.getDocumentId()).getTitleshort(), version.getEdition());
        TextView text = view.findViewById(android.R.id.text1);
        // E.g. pages [3, 7, 12] with 5 hits give the pages text "3, 7, 12" and the count 5 for the
        // resource pattern.
        text.setText(context.getString(R.string.search_result_hits_pattern, title,
                TextUtils.join(", ", match.getPages()), match.getHitCount()));
        // The version the reader shows is in bold.
        text.setTypeface(null, match.getVersionId() == currentVersionId ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
