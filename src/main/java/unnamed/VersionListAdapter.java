/*
 * Shows the versions of one title in a RecyclerView and decides per row which buy, download, desk
 * and delete controls appear and how they are labelled. Labels compare each version with the
 * newest owned or newest downloaded version, so each bind scans the whole list. At most one row is
 * selected, tracked by version id, and toggleSelection and clearSelection redraw only rows whose
 * highlight changes. Taps from VersionViewHolder arrive as positions and are forwarded to the
 * VersionActionListener with the Version at that position.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;

import java.util.ArrayList;
import java.util.List;

public class VersionListAdapter extends RecyclerView.Adapter<VersionViewHolder> implements VersionViewHolder.Callback {


    public interface VersionActionListener {
        void onOpen(Version version);
        void onBuy(Version version);
        void onPreview(Version version);
        void onCancelDownload(Version version);
        void onDownload(Version version);
        void onDetails(Version version);
        void onDelete(Version version);
    }

    private final VersionActionListener listener;
    private final Resources resources;
    /**
     * When true, no row can be selected and no buy, download or desk control is shown.
     */
    private final boolean selectionDisabled;
    private final boolean printShopEnabled;

    private String title;
    private List<Version> versions = new ArrayList<>();

    // implementation assumes only one version is selected
    private long selectedVersionId = -1;

    public VersionListAdapter(Context context, VersionActionListener listener, boolean selectionDisabled, boolean printShopEnabled) {
        this.resources = context.getResources();
        this.selectionDisabled = selectionDisabled;
        this.printShopEnabled = printShopEnabled;
        this.listener = listener;
    }

    /**
     * True when v has a higher version id than w; a null w counts as older than anything, and a
     * null v is never newer. Example: ids 5 and 3 give true, 3 and 5 give false.
     */
    private boolean isNewer(Version v, Version w) {
        return v != null && (w == null || v.getVersionId() > w.getVersionId());
    }

    /**
     * Returns the owned, downloaded version with the highest id, or null when none qualifies.
     */
    private Version findLatestDownloaded() {
        Version w = null;
        for (Version v : versions) {
            if (v.isOwner() && v.isDownloaded() && isNewer(v, w))
                w = v;
        }
        return w;
    }

    private Version findLatestOwned() {
        Version w = null;
        for (Version v : versions) {
            if (v.isOwner() && isNewer(v, w))
                w = v;
        }
        return w;
    }

    private Version getVersionAt(int i) {
        return versions.get(i);
    }

    private int indexOfVersion(long versionId) {
        for (int i = 0; i < versions.size(); i++)
            if (versions.get(i).getVersionId() == versionId)
                return i;
        return -1;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        Version v = getVersionAt(position);
        String title = this.title;
        String info;
        if (TextUtils.isEmpty(v.getEditionShort()))
            info = resources.getString(R.string.library_versions_info_pattern, v.getPageCount());
        else
            info = resources.getString(R.string.library_versions_info_with_edition_pattern, v.getEditionShort(), v.getPageCount());
        String coverPath = "file://" + v.getCoverPath();
        Version latestOwned = findLatestOwned();

        // Zero means no buy button. Only unowned shop versions get a label, picked by document
        // type and by whether the version is newer than the newest owned one; any other type uses
        // the book strings.
        int buyResId = 0;
        if (!selectionDisabled && !v.isOwner() && v.isShop()) {
            buyResId = R.string.versions_buy_newer_book;
            boolean isNewer = isNewer(v, latestOwned);
            if (v.getDocumentType() == 4) {
                buyResId = isNewer ? R.string.versions_buy_newer_book : R.string.versions_buy_older_book;
            } else if (v.getDocumentType() == 3) {
                buyResId = isNewer ? R.string.versions_buy_newer_journal : R.string.versions_buy_older_journal;
            } else if (v.getDocumentType() == 1) {
                buyResId = isNewer ? R.string.versions_buy_newer_lbw : R.string.versions_buy_older_lbw;
            } else
                buyResId = isNewer ? R.string.versions_buy_newer_book  : R.string.versions_buy_older_book;
        }
        // Owned versions not yet downloaded are compared with the newest downloaded one. Example:
        // with only id 3 downloaded, id 5 gets the orange background and a newer label, id 2 the
        // blue background and an older label; with nothing downloaded the plain load label is
        // used.
        Version latestDownloaded = findLatestDownloaded();
        int bgResId = R.drawable.btn_round_orange;
        int loadResId = 0;
        if (!selectionDisabled && v.isOwner() && !v.isDownloaded()) {
            loadResId = R.string.versions_load_newer_book;
            boolean isNewer = isNewer(v, latestDownloaded);
            bgResId = isNewer ? R.drawable.btn_round_orange : R.drawable.btn_round_blue_disabled_stransparent;
            if (latestDownloaded == null)
                loadResId = R.string.versions_load;
            else if (v.getDocumentType() == 4) {
                loadResId = isNewer ? R.string.versions_load_newer_book : R.string.versions_load_older_book;
            } else if (v.getDocumentType() == 3) {
                loadResId = isNewer ? R.string.versions_load_newer_journal : R.string.versions_load_older_journal;
            } else if (v.getDocumentType() == 1) {
                loadResId = isNewer ? R.string.versions_load_newer_lbw : R.string.versions_load_older_lbw;
            } else
                loadResId = isNewer ? R.string.versions_load_newer_book : R.string.versions_load_older_book;
        }
        // Stays null when there is no download label, and otherwise includes the version's size.
        String loadText = null;
        if (loadResId != 0)
            loadText = StringFormatter.formatWithSize(holder.itemView.getContext(), loadResId, v.getSize());

        boolean showPrintShop = printShopEnabled && v.isPrintShop();

        boolean showDesk = false;
        boolean checkOnDesk = false;
        if (!selectionDisabled && v.isOwner() && v.isDownloaded()) {
            showDesk = true;
            checkOnDesk = v.isOnDesk();
        }
        boolean isSelected = v.getVersionId() == selectedVersionId;
        // Delete is shown only for versions that are both owned and downloaded.
        boolean showDelete = v.isOwner() && v.isDownloaded();
        holder.bind(title, info, coverPath, buyResId, R.drawable.btn_round_orange, loadText, bgResId, showPrintShop, showDesk, checkOnDesk, isSelected, showDelete);
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_version_library_fragment, parent, false);
        return new VersionViewHolder(v, this);
    }

    /**
     * The old index is found before the id is reset so that row can be redrawn; nothing is redrawn
     * when no row was selected.
     */
    public void clearSelection() {
        int index = indexOfVersion(selectedVersionId);
        selectedVersionId = -1;
        if (index >= 0)
            notifyItemChanged(index);
    }

    /**
     * The list is kept as given and every row redrawn; the selected id is kept, so the highlight
     * follows that id into the new list.
     */
    public void setVersions(String title, List<Version> versions) {
        this.title = title;
        this.versions = versions;
        notifyDataSetChanged();
    }

    @Override
    public void onDeleteClicked(int position) {
        listener.onDelete(getVersionAt(position));
        clearSelection();
    }

    @Override
    public void onOpenClicked(int position) {
        listener.onOpen(getVersionAt(position));
    }

    @Override
    public void onBuyClicked(int position) {
        listener.onBuy(getVersionAt(position));
    }

    @Override
    public void onPreviewClicked(int position) {
        listener.onPreview(getVersionAt(position));
    }

    @Override
    public void onDownloadClicked(int position) {
        listener.onDownload(getVersionAt(position));
    }

    /**
     * Returns false when the tap is not handled: selection is disabled, or the version is neither
     * downloaded nor downloading. Tapping the selected row deselects it; tapping another moves the
     * highlight and redraws both rows.
     */
    @Override
    public boolean toggleSelection(int position) {
        if (selectionDisabled)
            return false;
        Version v = getVersionAt(position);
        if (v.getVersionId() == selectedVersionId) {
            clearSelection();
            return true;
        } else if (!v.isDownloaded() && !v.isDownloading()) {
            return false;
        } else {
            int selectedIndex = indexOfVersion(selectedVersionId);
            selectedVersionId = v.getVersionId();
            if (selectedIndex >= 0)
                notifyItemChanged(selectedIndex);
            notifyItemChanged(position);
            return true;
        }
    }

    @Override
    public void onCancelClicked(int position) {
        listener.onCancelDownload(getVersionAt(position));
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }

    @Override
    public void onDetailsClicked(int position) {
        listener.onDetails(getVersionAt(position));
    }
}
