/*
 * Turns the library's documents into the rows a RecyclerView shows. refresh filters the documents
 * by the filter helper and a case-insensitive title search, sorts them by the device's sort rules,
 * and inserts a header string wherever the group changes. Each document becomes a LibraryItem
 * pointing at its newest version, and onBindViewHolder looks up the document, versions and
 * read-right notification again at bind time, so rows hold only ids. View mode, selection and
 * search text pass through saveState and the constructor's bundle across recreation. Clicks from
 * DocumentViewHolder arrive as positions and are turned back into items before they reach the
 * ItemListener.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The library list: one item per document, as grid cells or list rows. With the downloaded-first
 * or available-first sort rule the items are grouped under headers that span the row.
 */
public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DocumentViewHolder.ActionListener {
    /**
     * Bundle keys written by saveState and read back in the constructor; the two must stay the
     * same.
     */
    private static final String STATE_VIEW_MODE = "LIBRARY_VIEW_MODE";
    private static final String STATE_SELECTED_ITEM = "LIBRARY_SELECTED_ITEM";
    private static final String STATE_SEARCH_TEXT = "LIBRARY_SEARCH_TEXT";
    /**
     * Headers have their own view type, so a header holder is never reused for a document row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GRID = 1;
    private static final int TYPE_LIST = 2;

    public enum ViewMode {
        GRID,
        LIST
    }

    public interface ItemListener {
        void onItemSelected(LibraryItem item);

        void onDeleteRequested(LibraryItem item);

        void onPurchaseRequested(LibraryItem item);

        void onVersionsRequested(LibraryItem item);

        void onInfoRequested(LibraryItem item);

        void onCancelDownloadRequested(LibraryItem item);

        void onLoadRequested(LibraryItem item);

        void onOpenRequested(LibraryItem item);

        void onToggleDownload(LibraryItem item);

        void onPrintShopRequested(LibraryItem item);

        void onResumeDownloadsRequested(LibraryItem item);

        void onTrialLoadRequested(LibraryItem item);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View view) {
            super(view);
        }
    }

    private final Activity activity;
    private final ItemListener listener;
    private final Library library;
    private final DateFormat dateFormat;
    private final FilterHelper filterHelper;
    private final boolean printable;
    /** Header titles (String) and items (LibraryItem), in list order. */
    private List<Object> rows = new ArrayList<>();
    /**
     * Changes only through setViewMode or the restored bundle; getItemViewType and the span lookup
     * both read it on every call.
     */
    private ViewMode viewMode;
    /**
     * Used only for the activated state in onBindViewHolder; compared with LibraryItem.equals, so
     * it matches only the same type, document and version id.
     */
    private LibraryItem selectedItem;
    private String searchText = "";

    public LibraryAdapter(Activity activity, ItemListener listener, Library library, DateFormat dateFormat,
                          FilterHelper filterHelper, Bundle savedInstanceState, ViewMode viewMode, boolean printable) {
        this.activity = activity;
        this.listener = listener;
        this.library = library;
        this.dateFormat = dateFormat;
        this.filterHelper = filterHelper;
        this.viewMode = viewMode;
        this.printable = printable;
        // On recreation the bundle wins over the passed view mode; the passed mode's ordinal is
        // only the fallback when the key is missing.
        if (savedInstanceState != null) {
            this.viewMode = ViewMode.values()[savedInstanceState.getInt(STATE_VIEW_MODE, viewMode.ordinal())];
            selectedItem = savedInstanceState.getParcelable(STATE_SELECTED_ITEM);
            searchText = savedInstanceState.getString(STATE_SEARCH_TEXT, "");
        }
        // Runs last because it needs library, filter helper and activity already set.
        refresh();
    }

    /** In list mode every row spans the grid; in grid mode the screen's span sizes apply. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Other layout managers get no lookup, so every row keeps that manager's usual size.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The previous lookup is kept and asked in grid mode, so span sizes set before
            // attaching still hold there.
            GridLayoutManager.SpanSizeLookup gridSpans = layoutManager.getSpanSizeLookup();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // In list mode each row takes all spans, giving one row per line; the mode is
                    // read per call, so setViewMode needs no new lookup.
                    return viewMode == ViewMode.LIST ? layoutManager.getSpanCount() : gridSpans.getSpanSize(position);
                }
            });
        }
    }

    /** Builds the rows again from the library, the search text, the filter and the sort rules. */
    public void refresh() {
        // Lowercased once here, and contains lowercases titles the same way, so "Atlas" matches
        // "atlas"; an empty search keeps every document the filter accepts.
        String search = searchText.toLowerCase(Locale.ROOT);
        List<Document> documents = new ArrayList<>();
        for (Document document : library.getDocuments()) {
            // A document stays when the filter accepts its id and, if there is a search, either
            // its title or its short title holds the text.
            if (filterHelper.accepts(document.getDocumentId())
                    && (search.isEmpty() || contains(document.getTitle(), search) || contains(document.getTitleshort(), search))) {
                documents.add(document);
            }
        }

        int rules = DeviceUtils.getSortRules();
        // Default-locale collator, so titles compare by the language's alphabet rather than by
        // char codes.
        Collator collator = Collator.getInstance();
        // With common rule 1 titles sort ascending and with 2 descending; any other value leaves
        // every pair equal, and the stable List.sort then keeps the library's order.
        Comparator<Document> order = (a, b) -> 0;
        if (SortRules.getCommonRule(rules) == 1) {
            order = (a, b) -> collator.compare(title(a), title(b));
        } else if (SortRules.getCommonRule(rules) == 2) {
            order = (a, b) -> collator.compare(title(b), title(a));
        }
        // Each grouping rule wraps the order built so far; false sorts before true, so negating
        // the test puts available or downloaded documents first.
        if (SortRules.isAvailableRule(rules)) {
            order = Comparator.comparing((Document d) -> !isAvailable(d)).thenComparing(order);
        }
        // Wrapped last, so it is the outermost key. E.g. A (downloaded), B (available, not
        // downloaded) and C (neither) sort A, B, C whatever their titles.
        if (SortRules.isDownloadRule(rules)) {
            order = Comparator.comparing((Document d) -> !isDownloaded(d)).thenComparing(order);
        }
        documents.sort(order);

        List<Object> newRows = new ArrayList<>();
        String header = null;
        for (Document document : documents) {
            // Headers follow the download rule when it is set, else the available rule; with
            // neither, group stays null and no header is added.
            String group = null;
            if (SortRules.isDownloadRule(rules)) {
                group = activity.getString(isDownloaded(document) ? R.string.library_header_downloaded : R.string.library_header_not_downloaded);
            } else if (SortRules.isAvailableRule(rules)) {
                group = activity.getString(isAvailable(document) ? R.string.library_header_available : R.string.library_header_not_available);
            }
            // The list is sorted by the same key as the group, so each header appears once, just
            // before the first document of its group.
            if (group != null && !group.equals(header)) {
                newRows.add(group);
                header = group;
            }
            // The lookup item uses version id 0; the stored row then carries the newest version's
            // id, or 0 when the document has no versions.
            List<Version> versions = library.getVersions(new LibraryItem(LibraryItem.Type.DOCUMENT, document.getDocumentId(), 0));
            Version newest = newest(versions);
            newRows.add(new LibraryItem(LibraryItem.Type.DOCUMENT, document.getDocumentId(),
                    newest != null ? newest.getVersionId() : 0));
        }
        // The list is replaced whole and every row redrawn, since the positions of all rows may
        // shift.
        rows = newRows;
        notifyDataSetChanged();
    }

    /**
     * Null titles never match.
     */
    private static boolean contains(String text, String search) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * Null titles compare as empty, so they come before every other title in ascending order.
     */
    private static String title(Document document) {
        return document.getTitle() != null ? document.getTitle() : "";
    }

    /**
     * True when any version is downloaded; a document without versions counts as not downloaded.
     */
    private boolean isDownloaded(Document document) {
        for (Version version : library.getVersions(new LibraryItem(LibraryItem.Type.DOCUMENT, document.getDocumentId(), 0))) {
            if (version.isDownloaded()) return true;
        }
        return false;
    }

    /**
     * Available means any version is owned or open for trial reading.
     */
    private boolean isAvailable(Document document) {
        for (Version version : library.getVersions(new LibraryItem(LibraryItem.Type.DOCUMENT, document.getDocumentId(), 0))) {
            if (version.isOwner() || version.isTrialReading()) return true;
        }
        return false;
    }

    /**
     * Keeps the version with the highest id and the first one on ties; returns null for an empty
     * list. E.g. ids 4, 9, 7 give 9.
     */
    private static Version newest(List<Version> versions) {
        Version newest = null;
        for (Version version : versions) {
            if (newest == null || version.getVersionId() > newest.getVersionId()) newest = version;
        }
        return newest;
    }

    /**
     * Filtering happens in refresh, so each change rebuilds the rows at once.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        refresh();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * View types depend on the mode, so every row is redrawn and gets a holder with the new
     * layout.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    public LibraryItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Doesn't redraw; rows show the new activated state only the next time they are bound.
     */
    public void setSelectedItem(LibraryItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public boolean isHeader(int position) {
        return rows.get(position) instanceof String;
    }

    /** Redraws the item of the document after one of its versions changed. */
    public void showVersion(Document document, Version version) {
        // Matches by document id only, so every row of that document is redrawn; the document
        // argument isn't read.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof LibraryItem && ((LibraryItem) rows.get(i)).getDocumentId() == version.getDocumentId()) {
                notifyItemChanged(i);
            }
        }
    }

    public void updateItem(LibraryItem item) {
        // indexOf relies on LibraryItem.equals, so the item must carry the same version id as the
        // row; otherwise nothing is redrawn.
        int position = rows.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    /**
     * Rows aren't saved; refresh rebuilds them from the restored search text.
     */
    public void saveState(Bundle outState) {
        outState.putInt(STATE_VIEW_MODE, viewMode.ordinal());
        outState.putParcelable(STATE_SELECTED_ITEM, selectedItem);
        outState.putString(STATE_SEARCH_TEXT, searchText);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) return TYPE_HEADER;
        return viewMode == ViewMode.GRID ? TYPE_GRID : TYPE_LIST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header layouts have a TextView root, which onBindViewHolder casts itemView to.
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_item_library_header, parent, false));
        }
        int layout = viewType == TYPE_GRID ? R.layout.grid_item_library_document : R.layout.list_item_library_document;
        // The adapter itself is the holder's ActionListener, so clicks come back here as
        // positions.
        return new DocumentViewHolder(inflater.inflate(layout, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((TextView) holder.itemView).setText((String) rows.get(position));
            return;
        }
        // Rows keep only ids; the document and its versions are read from the library on each
        // bind, so changes show after notifyItemChanged.
        LibraryItem item = (LibraryItem) rows.get(position);
        Document document = library.getDocument(item);
        List<Version> versions = library.getVersions(item);
        Version current = newest(versions);
        // The newest version the badge counts: owned but not downloaded, or for sale.
        Version withNewContent = null;
        // The loop keeps the last match in list order; with no match, the current version is
        // passed in its place.
        for (Version version : versions) {
            if ((version.isOwner() && !version.isDownloaded()) || (!version.isOwner() && version.isShop())) {
                withNewContent = version;
            }
        }
        ReadRightNotification notification = null;
        // The last notification in the manager's list for this document wins; none leaves null.
        for (ReadRightNotification n : App.getLibraryManager().getReadRightNotifications()) {
            if (n.getDocumentId() == item.getDocumentId()) notification = n;
        }
        ((DocumentViewHolder) holder).bind(item, document, versions, current, withNewContent != null ? withNewContent : current,
                notification, true, activity.getResources(), dateFormat, printable);
        ((TextView) holder.itemView.findViewById(R.id.item_library_document_title)).setText(document.getTitle());
        // Only the exact stored item is marked; once a refresh gives the document a newer version
        // id, the old selection no longer matches.
        holder.itemView.setActivated(item.equals(selectedItem));
    }

    /**
     * Null for headers and for positions outside the rows, such as NO_POSITION (-1) when a click
     * arrives after its row was removed; every click handler below then does nothing.
     */
    private LibraryItem itemAt(int position) {
        return position >= 0 && position < rows.size() && rows.get(position) instanceof LibraryItem
                ? (LibraryItem) rows.get(position)
                : null;
    }

    /**
     * Each handler maps the click position to its item and forwards it to the listener method for
     * that action.
     */
    @Override
    public void onDeleteClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onDeleteRequested(item);
    }

    @Override
    public void onPrintClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onPrintShopRequested(item);
    }

    @Override
    public void onCoverClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onOpenRequested(item);
    }

    @Override
    public void onCoverLongClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onItemSelected(item);
    }

    @Override
    public void onLoadClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onLoadRequested(item);
    }

    @Override
    public void onCancelClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onCancelDownloadRequested(item);
    }

    @Override
    public void onBuyClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onPurchaseRequested(item);
    }

    @Override
    public void onInfoClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onInfoRequested(item);
    }

    @Override
    public void onVersionsClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onVersionsRequested(item);
    }

    @Override
    public void onTrialDownloadClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onTrialLoadRequested(item);
    }

    /**
     * The desk button is forwarded as a download toggle.
     */
    @Override
    public void onDeskClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onToggleDownload(item);
    }

    @Override
    public void onReloadClick(int position) {
        LibraryItem item = itemAt(position);
        if (item != null) listener.onResumeDownloadsRequested(item);
    }
}
