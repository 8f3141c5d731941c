/*
 * Renders one library grid cell for a document and its versions, and passes taps on the cell's
 * controls to an ActionListener along with the adapter position. bind drives the update.
 * showVersionButtons makes one pass over the versions and combines their owner, trial, shop,
 * download and desk flags with each version's task state from the app download manager. From those
 * totals it shows or hides each button, the progress area, the new-versions badge and the marker.
 * bind then loads the cover image. setDownloadProgress moves only the bar between binds.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.text.DateFormat;
import java.util.List;

public class DocumentViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Each control with an action gets this holder as its click listener in the constructor, and
     * onClick tells them apart by view id. The marker, the badge and the progress views take no
     * clicks.
     */
    private final ImageView cover;
    private final TextView marker;
    private final TextView loadButton;
    private final TextView trialDownloadButton;
    private final TextView reloadButton;
    private final ImageView deleteButton;
    private final ImageView printButton;
    private final ImageView buyButton;
    private final ImageView versionsButton;
    private final ImageView infoButton;
    private final ImageView onDeskButton;
    private final TextView newVersionsCount;

    private final View progressContainer;
    private final ProgressBar progressBar;
    private final TextView progressLabel;
    private final ImageView cancelButton;

    /**
     * May be null; onClick and onLongClick then do nothing.
     */
    private ActionListener listener;

    public DocumentViewHolder(View v, ActionListener listener) {
        super(v);

        // Only the cover also takes long clicks; see onLongClick.
        cover = v.findViewById(R.id.grid_item_library_document_cover);
        cover.setOnClickListener(this);
        cover.setOnLongClickListener(this);

        marker = v.findViewById(R.id.item_library_document_marker);

        loadButton = v.findViewById(R.id.grid_item_library_load);
        loadButton.setOnClickListener(this);

        trialDownloadButton = v.findViewById(R.id.grid_item_library_trial_download);
        trialDownloadButton.setOnClickListener(this);

        reloadButton = v.findViewById(R.id.grid_item_library_reload);
        reloadButton.setOnClickListener(this);

        deleteButton = v.findViewById(R.id.grid_item_library_delete);
        deleteButton.setOnClickListener(this);

        printButton = v.findViewById(R.id.grid_item_library_print);
        printButton.setOnClickListener(this);

        buyButton = v.findViewById(R.id.grid_item_library_buy);
        buyButton.setOnClickListener(this);

        versionsButton = v.findViewById(R.id.grid_item_library_versions_button);
        versionsButton.setOnClickListener(this);

        newVersionsCount = v.findViewById(R.id.grid_item_library_new_versions_count);

        infoButton = v.findViewById(R.id.grid_item_library_info);
        infoButton.setOnClickListener(this);

        onDeskButton = v.findViewById(R.id.grid_item_library_on_desk);
        onDeskButton.setOnClickListener(this);

        progressBar = v.findViewById(R.id.grid_item_library_progress);
        progressContainer = v.findViewById(R.id.grid_item_library_progress_container);
        progressLabel = v.findViewById(R.id.grid_item_library_progress_label);

        cancelButton = v.findViewById(R.id.grid_item_library_cancel);
        cancelButton.setOnClickListener(this);

        this.listener = listener;
    }

    /**
     * The arithmetic is done in float and then truncated toward zero. For example, 37 of 120 pages
     * gives 30.83 and returns 30. Because the division is in float, a zero whole does not throw.
     */
    private int percentOf(int part, int whole) {
        return (int) (100.0f * part / whole);
    }

    /**
     * Owned or non-trial versions are measured against all their pages, and trial reads against
     * the trial page count. For example, 5 pages downloaded of a 20-page trial gives 25.
     */
    private int downloadPercent(Version version) {
        int size = version.isOwner() || !version.isTrialReading()
                ? version.getPageCount()
                : version.getTrialPageCount();
        return percentOf(version.getPagesDownloaded(), size);
    }

    /**
     * Every total here is a local recomputed from the list on each call, so nothing carries over
     * between binds of a recycled holder.
     */
    private void showVersionButtons(LibraryItem item, Document document, List<Version> versions, Version currentVersion, Version versionWithNewContent, ReadRightNotification notification, boolean isDeletable, Resources res, DateFormat formatter, boolean isPrintable) {
        boolean hasOwnerVersion = false;
        boolean hasTrialVersion = false;
        boolean hasOnlyShopVersion = false;
        boolean hasDownloadedVersion = false;
        boolean anyDownloading = false;
        boolean onDesk = false;
        boolean hasPrintShop = false;

        // loading counts flagged downloads whose task is running, and percent keeps only the last
        // such version's value in list order. reloading and reloadingPercent do the same for
        // flagged downloads whose task is NOT_RUNNING.
        int loading = 0;
        int percent = 0;

        int reloading = 0;
        int reloadingPercent = 0;

        // Starts at -1 so the first downloaded owned version always wins. onDesk follows the
        // downloaded owned version with the highest id. A downloaded trial version also sets
        // onDesk when its id beats the highest owned id seen so far, so the result can depend on
        // list order.
        long maxVersionId = -1;
        int newVersionsCount = 0;

        Version lastVersion = null;
        Version trialVersion = null;

        for (Version version : versions) {
            hasOwnerVersion |= version.isOwner();
            hasOnlyShopVersion |= version.isShop();
            hasTrialVersion |= version.isTrialReading();
            hasDownloadedVersion |= version.isDownloaded();
            anyDownloading |= version.isDownloading();
            hasPrintShop |= version.isPrintShop();

            // Each version's own download task decides between loading and reloading.
            DownloadTask.DownloadState state = App.getDownloadManager().getTask(version.getVersionId()).getState();

            // A version flagged as downloading counts as loading while its task is in any state
            // other than NOT_RUNNING, and as reloading when it is NOT_RUNNING.
            boolean versionLoading = version.isDownloading() && state != DownloadTask.DownloadState.NOT_RUNNING;
            boolean versionReloading = version.isDownloading() && state == DownloadTask.DownloadState.NOT_RUNNING;

            if (versionReloading) {
                reloadingPercent = downloadPercent(version);
                reloading++;
            } else if (versionLoading) {
                percent = downloadPercent(version);
                loading++;
            } else if (version.isDownloading() && state == DownloadTask.DownloadState.QUEUED) {
                loading++;
            }

            // Badge count: owned versions not yet downloaded, plus shop versions that are not
            // owned.
            if ((version.isOwner() && !version.isDownloaded()) || (!version.isOwner() && version.isShop())) {
                newVersionsCount++;
            }
            if (version.isDownloaded() && version.isOwner() && version.getVersionId() > maxVersionId) {
                maxVersionId = version.getVersionId();
                onDesk = version.isOnDesk();
            } else if (version.isDownloaded() && !version.isOwner() && version.isTrialReading() && version.getVersionId() > maxVersionId) {
                onDesk = version.isOnDesk();
            }

            // Newest owned version that is not yet downloaded; its size labels the load button.
            if (version.isOwner() && !version.isDownloaded()
                && (lastVersion == null || version.getVersionId() > lastVersion.getVersionId())) {
                lastVersion = version; // find last version to download
            }

            // Newest undownloaded trial version that is not owned; its trial size labels the trial
            // button.
            if (!version.isOwner() && version.isTrialReading() && !version.isDownloaded()
                && (trialVersion == null || version.getVersionId() > trialVersion.getVersionId())) {

                trialVersion = version; // find last trial version to download
            }
        }

        // For plain document items, the document's own shop flag replaces the per-version total.
        if (item.getType() == LibraryItem.Type.DOCUMENT) {
            hasOnlyShopVersion = document.isShop();
        }

        // Shown for any downloading flag, including stopped downloads that only offer reload.
        if (anyDownloading) {
            progressContainer.setVisibility(View.VISIBLE);
        } else {
            progressContainer.setVisibility(View.GONE);
        }

        // Active downloads take priority over stopped ones for the bar. A zero percent is drawn as
        // 2, so a started download never shows an empty bar.
        if (loading != 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(percent == 0 ? 2 : percent);
        } else if (reloading != 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(reloadingPercent == 0 ? 2 : reloadingPercent);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        if (loading != 0) {
            progressLabel.setVisibility(View.VISIBLE);

            // The plural form and the formatted number both come from the count of active
            // downloads.
            progressLabel.setText(res.getQuantityString(R.plurals.library_loading, Math.max(1, loading), loading));
        } else {
            progressLabel.setVisibility(View.GONE);
        }

        // Reload is offered only when some downloads are stopped and none is active; its label
        // counts the stopped ones.
        if (reloading != 0 && loading == 0) {
            reloadButton.setText(res.getQuantityString(R.plurals.library_reload, reloading, reloading));
            reloadButton.setVisibility(View.VISIBLE);
        } else {
            reloadButton.setVisibility(View.GONE);
        }

        // The badge needs more than one version and no download in progress. versionWithNewContent
        // must be non-null whenever this branch runs.
        if (newVersionsCount > 0 && versions.size() > 1 && !anyDownloading) {
            this.newVersionsCount.setVisibility(View.VISIBLE);
            String text = String.valueOf(newVersionsCount);
            // Text size shrinks with the digit count: 12 for one digit, 12 - 2 = 10 for two, 12 -
            // 4 = 8 for three.
            float size = 12;
            if (text.length() != 1) {
                size -= (float) Math.pow(2, text.length() - 1);
            }
            this.newVersionsCount.setText(text);
            this.newVersionsCount.setTextSize(size);
            // Blue when the version with new content is already downloaded and owned, orange
            // otherwise.
            if (versionWithNewContent.isDownloaded() && versionWithNewContent.isOwner()) {
                this.newVersionsCount.setBackgroundResource(R.drawable.bg_round_blue_small);
            } else {
                this.newVersionsCount.setBackgroundResource(R.drawable.bg_round_orange_small);
            }

        } else {
            this.newVersionsCount.setVisibility(View.GONE);
        }

        versionsButton.setVisibility(versions.size() > 1 && !anyDownloading ? View.VISIBLE : View.GONE);

        // Buy appears only for a single shop version that is not owned and not downloading.
        buyButton.setVisibility(hasOnlyShopVersion && !anyDownloading && !hasOwnerVersion && versions.size() == 1 ? View.VISIBLE : View.GONE);

        // The trial button needs a trial version and nothing owned, downloaded or downloading. Its
        // size falls back to 0 when there is no candidate.
        if (hasTrialVersion && !hasOwnerVersion && !hasDownloadedVersion && !anyDownloading) {
            String label = StringFormatter.formatWithSize(trialDownloadButton.getContext(), R.string.trial, trialVersion != null ? trialVersion.getTrialSize() : 0);
            trialDownloadButton.setText(label);
            trialDownloadButton.setVisibility(View.VISIBLE);
        } else {
            trialDownloadButton.setVisibility(View.GONE);
        }

        // Load needs an owned version with nothing downloaded or downloading, and it offers the
        // newest owned version.
        if (hasOwnerVersion && !hasDownloadedVersion && !anyDownloading) {
            loadButton.setText(StringFormatter.formatWithSize(loadButton.getContext(), R.string.versions_load, lastVersion != null ? lastVersion.getSize() : 0));
            loadButton.setVisibility(View.VISIBLE);
        } else {
            loadButton.setVisibility(View.GONE);
        }

        // Delete and print never show together; print can appear only while delete is hidden.
        boolean showDelete = hasDownloadedVersion && !anyDownloading && isDeletable;
        deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        boolean showPrint = !showDelete && isPrintable && hasPrintShop;
        printButton.setVisibility(showPrint ? View.VISIBLE : View.GONE);

        // The desk toggle's selected state comes from the onDesk value found in the loop.
        onDeskButton.setVisibility(hasDownloadedVersion && !anyDownloading ? View.VISIBLE : View.GONE);
        onDeskButton.setSelected(onDesk);

        // A read-right notification takes priority. With an end date it shows the formatted expiry
        // on the rent background; without one it shows the in-possession label. Otherwise the
        // trial label appears only when something is downloaded, a trial exists and nothing is
        // owned.
        if (notification != null) {
            this.marker.setVisibility(View.VISIBLE);

            if (notification.getReadRightEndDate() != null) {
                this.marker.setBackgroundResource(R.drawable.bg_version_rent);
                this.marker.setVisibility(View.VISIBLE);
                String expiration = res.getString(R.string.library_marker_expiration_pattern, formatter.format(notification.getReadRightEndDate()));
                this.marker.setText(expiration);
            } else {
                this.marker.setVisibility(View.VISIBLE);
                this.marker.setBackgroundResource(R.drawable.bg_version_trial);
                this.marker.setText(R.string.library_marker_in_possession);
            }
        } else if (!hasOwnerVersion && hasTrialVersion && hasDownloadedVersion) {
            this.marker.setVisibility(View.VISIBLE);
            this.marker.setBackgroundResource(R.drawable.bg_version_trial);
            this.marker.setText(R.string.library_marker_trial);
        } else {
            this.marker.setVisibility(View.GONE);
        }

    }

    /**
     * Updates every control first, then loads the cover chosen from the document and the current
     * version.
     */
    public void bind(LibraryItem item, Document document, List<Version> versions, Version currentVersion, Version versionWithNewContent, ReadRightNotification notification, boolean isDeletable, Resources resources, DateFormat formatter, boolean isPrintable) {
        showVersionButtons(item, document, versions, currentVersion, versionWithNewContent, notification, isDeletable, resources, formatter, isPrintable);

        ImageLoader.load(CoverResolver.resolve(document, currentVersion), cover);
    }

    /**
     * Lets the caller move the bar without rebinding. It uses the same zero-to-2 rule and leaves
     * visibility unchanged.
     */
    public void setDownloadProgress(int progress) {
        progressBar.setProgress(progress == 0 ? 2 : progress);
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time and may be RecyclerView.NO_POSITION; it is passed on
        // unchanged.
        if (listener == null) return;

        int position = getAdapterPosition();

        int id = v.getId();
        if (id == R.id.grid_item_library_info) {
            listener.onInfoClick(position);
        } else if (id == R.id.grid_item_library_print) {
            listener.onPrintClick(position);
        } else if (id == R.id.grid_item_library_buy) {
            listener.onBuyClick(position);
        } else if (id == R.id.grid_item_library_load) {
            listener.onLoadClick(position);
        } else if (id == R.id.grid_item_library_reload) {
            listener.onReloadClick(position);
        } else if (id == R.id.grid_item_library_trial_download) {
            listener.onTrialDownloadClick(position);
        } else if (id == R.id.grid_item_library_document_cover) {
            listener.onCoverClick(position);
        } else if (id == R.id.grid_item_library_versions_button) {
            listener.onVersionsClick(position);
        } else if (id == R.id.grid_item_library_on_desk) {
            listener.onDeskClick(position);
        } else if (id == R.id.grid_item_library_delete) {
            listener.onDeleteClick(position);
        } else if (id == R.id.grid_item_library_cancel) {
            listener.onCancelClick(position);
        }


    }

    /**
     * Consumes only long clicks on the cover, and only when a listener is set; anything else
     * returns false.
     */
    @Override
    public boolean onLongClick(View v) {
        if (listener != null && v.getId() == R.id.grid_item_library_document_cover) {
            listener.onCoverLongClick(getAdapterPosition());
            return true;
        }
        return false;
    }

    /**
     * Each callback receives the adapter position of the tapped cell.
     */
    public interface ActionListener {
        void onDeleteClick(int position);

        void onPrintClick(int position);

        void onCoverClick(int position);

        void onCoverLongClick(int position);

        void onLoadClick(int position);

        void onCancelClick(int position);

        void onBuyClick(int position);

        void onInfoClick(int position);

        void onVersionsClick(int position);

        void onTrialDownloadClick(int position);

        void onDeskClick(int position);

        void onReloadClick(int position);
    }
}
