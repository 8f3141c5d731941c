/*
 * Holds the category ids the library is filtered by. applyFilters drops ids whose category is gone
 * and tells the listener, accepts checks a document against the ids, and saveState and
 * restoreState carry the ids through the activity's saved-instance Bundle.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's filter: the categories whose documents are shown; none means all documents.
 */
public class FilterHelper {
    private static final String STATE_CATEGORY_IDS = "FILTER_CATEGORY_IDS";

    public interface Listener {
        void onFilterChanged(List<Long> categoryIds);
    }

    private final Activity activity;
    /**
     * Empty means no filter, and accepts then lets every document through.
     */
    private final List<Long> categoryIds = new ArrayList<>();
    private Listener listener;

    public FilterHelper(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Drops the categories that no longer exist; tells the listener when that changes the filter. */
    public void applyFilters() {
        List<Long> existing = new ArrayList<>();
        for (Category category : App.getLibraryManager().getCategories()) {
            existing.add(category.getId());
        }
        // retainAll is true only when some id was removed, so the listener hears only of a real
        // change, and it gets a copy that cannot alter the filter.
        if (categoryIds.retainAll(existing) && listener != null) {
            listener.onFilterChanged(new ArrayList<>(categoryIds));
        }
    }

    /** Whether the document passes the filter. */
    public boolean accepts(long documentId) {
        if (categoryIds.isEmpty()) return true;
        for (Category category : App.getLibraryManager().getDocumentCategories(documentId)) {
            // One matching category is enough; a document with no category fails any non-empty
            // filter.
            if (categoryIds.contains(category.getId())) return true;
        }
        return false;
    }

    public void saveState(Bundle outState) {
        long[] ids = new long[categoryIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = categoryIds.get(i);
        }
        outState.putLongArray(STATE_CATEGORY_IDS, ids);
    }

    public void restoreState(Bundle savedInstanceState) {
        long[] ids = savedInstanceState.getLongArray(STATE_CATEGORY_IDS);
        // A bundle without the key leaves the current filter as it is.
        if (ids == null) return;
        categoryIds.clear();
        for (long id : ids) {
            categoryIds.add(id);
        }
    }
}
