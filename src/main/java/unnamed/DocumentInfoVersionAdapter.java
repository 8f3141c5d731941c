/*
 * Feeds a document's versions into list rows that show the cover, an edition, pages and
 * description text, and the buttons that suit each version's ownership and download state.
 * setDocumentAndVersions has to run before the list draws, because a row falls back to the
 * document's cover and compares its version with the newest owned and newest downloaded version in
 * the list. getView reuses or inflates a row and bindView sets every text, visibility, layout rule
 * and listener afresh, so nothing carries over between recycled rows; whether a description is
 * expanded lives per version id in expandedStates and survives rebinding. Taps call the app's
 * library manager and change notifier, and a long press on a cover selects that version so its row
 * offers delete.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.util.ArrayList;
import java.util.List;

public class DocumentInfoVersionAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private Resources resources;
    private Document document;
    private List<Version> versions = new ArrayList<>();
    /**
     * Per version id, whether the description is shown in full; ids never toggled read as
     * collapsed through the false default used at every lookup.
     */
    private LongKeyedBooleanMap<Boolean> expandedStates = new LongKeyedBooleanMap<>();
    private ForegroundColorSpan textColorSpan;
    private AbsoluteSizeSpan titleSizeSpan;
    private AbsoluteSizeSpan editionSizeSpan;
    private AbsoluteSizeSpan descriptionSizeSpan;
    private TypefaceSpan editionTypefaceSpan;
    private TypefaceSpan descriptionTypefaceSpan;
    private TypefaceSpan lightTypefaceSpan;
    /**
     * Version whose row shows the delete button; -1 stands for none, set by a long press on a
     * cover and reset when delete is tapped.
     */
    private long selectedVersionId = -1;
    private final boolean showPrintShop;
    /**
     * Width the description gets beside the cover, used to break the text into lines before the
     * view itself has been measured.
     */
    private int textWidth;
    /**
     * Height of the cover area; while collapsed, the description and the buttons under it must fit
     * within this height.
     */
    private int minCoverHeight;

    public DocumentInfoVersionAdapter(Activity activity, boolean showPrintShop) {
        this.activity = activity;
        resources = activity.getResources();
        inflater = LayoutInflater.from(activity);

        textColorSpan = new ForegroundColorSpan(resources.getColor(R.color.text_color_2));

        titleSizeSpan = new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.text_size_1));
        editionSizeSpan = new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.text_size_2));
        descriptionSizeSpan = new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.text_size_2));

        // A span object covers one range per text, so the same regular font gets two span objects
        // to mark both the edition block and the description in one text.
        editionTypefaceSpan = new TypefaceSpan(Typeface.createFromAsset(resources.getAssets(), "fonts/open_sans_regular.ttf"));
        descriptionTypefaceSpan = new TypefaceSpan(Typeface.createFromAsset(resources.getAssets(), "fonts/open_sans_regular.ttf"));
        lightTypefaceSpan = new TypefaceSpan(Typeface.createFromAsset(resources.getAssets(), "fonts/open_sans_light.ttf"));

        minCoverHeight = resources.getDimensionPixelSize(R.dimen.document_info_version_item_cover_min_height);
        // Screen width minus the cover width, two large and three small spacings. Example: a 1080
        // px screen, a 300 px cover, spacing_24 of 48 and spacing_8 of 16 give 1080 - 300 - 96 -
        // 48 = 636 px.
        textWidth = KeyboardUtils.getScreenWidth(activity) - resources.getDimensionPixelSize(R.dimen.document_info_version_item_cover_width) - resources.getDimensionPixelSize(R.dimen.spacing_24) * 2 - resources.getDimensionPixelSize(R.dimen.spacing_8) * 3;
        this.showPrintShop = showPrintShop;
    }

    public long getSelectedVersionId() {
        return selectedVersionId;
    }

    /**
     * Scans all versions; among downloaded ones the highest version id counts as newest, and null
     * comes back when none is downloaded.
     */
    private Version newestDownloadedVersion() {
        Version version = null;
        for (Version v : versions) {
            if (v.isDownloaded()) {
                if (isNewerVersion(v, version)) version = v;
            }
        }
        return version;
    }

    /**
     * Same scan over owned versions; null when the list holds no owned version.
     */
    private Version newestOwnedVersion() {
        Version version = null;
        for (Version v : versions) {
            if (v.isOwner()) {
                if (isNewerVersion(v, version)) version = v;
            }
        }
        return version;
    }

    private boolean isNewerVersion(Version newVersion, Version oldVersion) {
        // A null old version makes any version count as newer, which is how both scans start and
        // why a row compared with "none" gets the newer wording. Equal ids are not newer: ids 7
        // and 7 give false.
        return oldVersion == null || newVersion.getVersionId() > oldVersion.getVersionId();
    }

    /**
     * Also true for an empty list.
     */
    private boolean noneDownloaded() {
        for (Version version : versions) {
            if (version.isDownloaded()) return false;
        }
        return true;
    }

    @Override
    public int getCount() {
        return versions == null ? 0 : versions.size();
    }

    @Override
    public Object getItem(int position) {
        return versions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are version ids; the click listeners read them back by position when tapped.
        return ((Version) getItem(position)).getVersionId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Version version = (Version) getItem(position);

        if (convertView == null) {
            // Inflates only when no row is there to recycle; bindView then resets every view, as a
            // recycled row still shows another version.
            convertView = inflater.inflate(R.layout.list_item_version_document_info, parent, false);
        }
        bindView(convertView, version, position);
        return convertView;
    }

    @SuppressWarnings("deprecation")
    private void bindView(final View convertView, final Version version, final int position) {
        ImageView coverImageView = (ImageView) ViewFinder.find(convertView, R.id.list_item_version_cover);
        TextView descriptionTextView = (TextView) ViewFinder.find(convertView, R.id.list_item_version_description);
        ImageView moreImageView = (ImageView) ViewFinder.find(convertView, R.id.list_item_version_more);
        View deleteView = ViewFinder.find(convertView, R.id.list_item_version_delete);
        View buttonsView = ViewFinder.find(convertView, R.id.list_item_version_buttons);
        View buyElderView = ViewFinder.find(convertView, R.id.list_item_version_buy_elder);
        View buyNewerView = ViewFinder.find(convertView, R.id.list_item_version_buy_newer);
        View loadElderView = ViewFinder.find(convertView, R.id.list_item_version_load_elder);
        View loadNewerView = ViewFinder.find(convertView, R.id.list_item_version_load_newer);
        ImageView deskImageView = (ImageView) ViewFinder.find(convertView, R.id.list_item_version_desk);
        ImageView printImageView = (ImageView) ViewFinder.find(convertView, R.id.list_item_version_print);
        View loadProgressContainer = ViewFinder.find(convertView, R.id.list_item_version_load_progress_container);
        ProgressBar loadProgressBar = (ProgressBar) ViewFinder.find(convertView, R.id.list_item_version_load_progress);
        TextView loadInfoTextView = (TextView) ViewFinder.find(convertView, R.id.list_item_version_load_info);
        TextView reloadTextView = (TextView) ViewFinder.find(convertView, R.id.list_item_version_reload);
        View loadCancelImageView = ViewFinder.find(convertView, R.id.list_item_version_load_cancel);

        // Takes the version's own cover, or the document's when the version has none; both are
        // loaded as local file paths.
        String coverPath = "file://" + (TextUtils.isEmpty(version.getCoverPath()) ? document.getCoverPath() : version.getCoverPath());
        ImageLoader.load(coverPath, coverImageView);

        // Half transparent unless the version is owned and downloaded, which is the same condition
        // under which tapping the cover opens the reader.
        coverImageView.setAlpha(version.isOwner() && version.isDownloaded() ? 1f : 0.5f);

        String pagesText = resources.getString(R.string.document_info_pages_pattern, version.getPageCount());
        SpannableStringBuilder fullDescription = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(version.getEdition())) {
            fullDescription.append(version.getEdition()).append("\n");
        }

        if (!TextUtils.isEmpty(pagesText)) {
            fullDescription.append(pagesText).append("\n");
        }

        // The edition and pages block always ends in an empty line, and the size and font spans
        // cover all of it, that line included.
        fullDescription.append("\n");
        fullDescription.setSpan(editionSizeSpan, 0, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        fullDescription.setSpan(editionTypefaceSpan, 0, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


        // The content heading and the description are added only when a description exists; only
        // then is the text colour span set, and it spans the whole text.
        if (!TextUtils.isEmpty(version.getDescription())) {
            int start = fullDescription.length();
            fullDescription.append(resources.getString(R.string.document_info_content)).append("\n");
            fullDescription.setSpan(titleSizeSpan, start, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            fullDescription.setSpan(lightTypefaceSpan, start, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            start = fullDescription.length();
            fullDescription.append(version.getDescription());
            fullDescription.setSpan(descriptionSizeSpan, start, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            fullDescription.setSpan(descriptionTypefaceSpan, start, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            fullDescription.setSpan(textColorSpan, 0, fullDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Reset first because a recycled row may still carry the collapsed line limit of another
        // version.
        descriptionTextView.setMaxLines(Integer.MAX_VALUE);

        // Measured without constraints to get the buttons' natural height, which is taken off the
        // cover height to find the room left for text.
        buttonsView.measure(0, 0);

        // Lays the text out off screen at textWidth so the line breaks are known before the view
        // is laid out.
        StaticLayout layout = new StaticLayout(fullDescription, descriptionTextView.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        int buttonsHeight = buttonsView.getMeasuredHeight();
        int minLines = 0;
        int minChars = 0;
        // find the first line that no longer fits above the buttons next to the cover
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineBottom(i) > minCoverHeight - buttonsHeight) {
                minLines = i;
                minChars = i > 0 ? layout.getLineEnd(i - 1) : 0;
                break;
            }
        }

        // Cuts only when the whole text is taller than the room and the user has not expanded this
        // version; the last three fitting characters make way for "..." so the cut text keeps
        // within minLines.
        if (layout.getHeight() > minCoverHeight - buttonsHeight
                && !expandedStates.get(version.getVersionId(), false)) {
            moreImageView.setVisibility(View.VISIBLE);
            descriptionTextView.setMaxLines(minLines);
            // Math.max keeps the end at 0 when fewer than three characters fit.
            SpannableStringBuilder descriptionStripped = new SpannableStringBuilder(fullDescription, 0, Math.max(0, minChars - 3));
            descriptionStripped.append("...");
            descriptionTextView.setText(descriptionStripped);
        } else {
            // When the text fits, the more arrow stays only on an expanded row, so that row can
            // still be collapsed.
            moreImageView.setVisibility(expandedStates.get(version.getVersionId(), false) ? View.VISIBLE : View.GONE);
            descriptionTextView.setText(fullDescription);
        }

        if (expandedStates.get(version.getVersionId(), false)) {
            moreImageView.setSelected(true);
        } else {
            moreImageView.setSelected(false);
        }

        // The row view may have shown another version, so its layout follows this version's state.
        boolean expanded = expandedStates.get(version.getVersionId(), false);
        // Collapsed: the buttons align to the cover group's bottom and the text sits above them;
        // expanded: the buttons follow the text, which takes the full height. A rule value of 0
        // clears that rule.
        RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsView.getLayoutParams();
        buttonsLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, expanded ? 0 : R.id.list_item_version_cover_group);
        buttonsLayoutParams.addRule(RelativeLayout.BELOW, expanded ? R.id.list_item_version_description : 0);
        buttonsView.setLayoutParams(buttonsLayoutParams);
        RelativeLayout.LayoutParams descriptionLayoutParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
        descriptionLayoutParams.addRule(RelativeLayout.ABOVE, expanded ? 0 : R.id.list_item_version_buttons);
        descriptionLayoutParams.height = expanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        descriptionTextView.setLayoutParams(descriptionLayoutParams);

        // Delete shows only on the selected row and only for an owned, downloaded version.
        if (version.isOwner() && version.isDownloaded() && version.getVersionId() == selectedVersionId) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }

        // The progress area covers owned versions that are downloading, whatever their task's
        // state.
        if (version.isOwner() && version.isDownloading()) {
            loadProgressContainer.setVisibility(View.VISIBLE);
        } else {
            loadProgressContainer.setVisibility(View.GONE);
        }

        // Percentage and info text appear only while this version's download task is in progress
        // or queued.
        if (version.isOwner() && version.isDownloading() && (App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.IN_PROGRESS
                || App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.QUEUED)) {

            loadInfoTextView.setVisibility(View.VISIBLE);

            // Example: 30 of 120 pages gives 25; 1 of 120 truncates to 0, which draws a 2 percent
            // bar so it stays visible while the text still reads 0.
            int progress = ((int) (((float) version.getPagesDownloaded() / (float) version.getPageCount()) * 100f));

            loadProgressBar.setProgress(progress != 0 ? progress : 2);

            loadInfoTextView.setText(resources.getString(R.string.document_info_loading, progress));
        } else {
            loadInfoTextView.setVisibility(View.GONE);
        }

        // A downloading version whose task is not running gets the reload action, worded with
        // quantity 1.
        if (version.isDownloading() && App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING) {
            reloadTextView.setVisibility(View.VISIBLE);
            reloadTextView.setText(resources.getQuantityString(R.plurals.library_reload, 1, 1));
        } else {
            reloadTextView.setVisibility(View.GONE);
        }

        // Buy offers appear only for versions that are not owned and are in the shop; the older
        // wording shows when the id is not above the newest owned version's, and with nothing
        // owned the newer wording shows.
        if (!version.isOwner() && version.isShop()) {

            if (!isNewerVersion(version, newestOwnedVersion())) {
                buyNewerView.setVisibility(View.GONE);
                buyElderView.setVisibility(View.VISIBLE);
            } else {
                buyNewerView.setVisibility(View.VISIBLE);
                buyElderView.setVisibility(View.GONE);
            }
        } else {
            buyNewerView.setVisibility(View.GONE);
            buyElderView.setVisibility(View.GONE);
        }

        // Download offers cover owned versions that are neither on the device nor loading,
        // compared with the newest downloaded version in the same way; with nothing downloaded,
        // the newer button shows.
        if (version.isOwner() && !version.isDownloaded() && !version.isDownloading()) {

            if (!isNewerVersion(version, newestDownloadedVersion())) {
                loadNewerView.setVisibility(View.GONE);
                loadElderView.setVisibility(View.VISIBLE);
            } else {
                loadNewerView.setVisibility(View.VISIBLE);
                loadElderView.setVisibility(View.GONE);
            }

        } else {
            loadNewerView.setVisibility(View.GONE);
            loadElderView.setVisibility(View.GONE);
        }

        // The desk toggle appears for owned, downloaded versions, selected when the version is
        // already on the desk.
        if (version.isOwner() && version.isDownloaded() && !version.isDownloading()) {
            deskImageView.setVisibility(View.VISIBLE);
            deskImageView.setSelected(version.isOnDesk());
        } else {
            deskImageView.setVisibility(View.GONE);
        }

        if (loadElderView instanceof TextView && loadNewerView instanceof TextView) {

            int textResIdNewer;
            int textResIdOlder;

            // With nothing downloaded only the newer load button can be visible, so it gets the
            // plain load text; the hidden older button gets no text in that case.
            if (noneDownloaded()) {
                textResIdOlder = -1;
                textResIdNewer = R.string.versions_load;
            } else if (version.getDocumentType() == 4) {
                // Type 4 and every type other than 3 and 1 take the book texts, 3 the journal
                // texts and 1 the lbw texts.
                textResIdNewer = R.string.versions_load_newer_book;
                textResIdOlder = R.string.versions_load_older_book;
            } else if (version.getDocumentType() == 3) {
                textResIdNewer = R.string.versions_load_newer_journal;
                textResIdOlder = R.string.versions_load_older_journal;
            } else if (version.getDocumentType() == 1) {
                textResIdNewer = R.string.versions_load_newer_lbw;
                textResIdOlder = R.string.versions_load_older_lbw;
            } else {
                textResIdNewer = R.string.versions_load_newer_book;
                textResIdOlder = R.string.versions_load_older_book;
            }

            // The chosen text resource is formatted together with the version's size.
            String textNewer = StringFormatter.formatWithSize(activity, textResIdNewer, version.getSize());

            ((TextView) loadNewerView).setText(textNewer);

            if (textResIdOlder != -1) {
                String textOlder = StringFormatter.formatWithSize(activity, textResIdOlder, version.getSize());
                ((TextView) loadElderView).setText(textOlder);
            }
        }

        if (buyElderView instanceof TextView && buyNewerView instanceof TextView) {

            int textResIdNewer;
            int textResIdOlder;

            // Buy texts follow the same type choice as the load texts but carry no size.
            if (version.getDocumentType() == 4) {
                textResIdNewer = R.string.versions_buy_newer_book;
                textResIdOlder = R.string.versions_buy_older_book;
            } else if (version.getDocumentType() == 3) {
                textResIdNewer = R.string.versions_buy_newer_journal;
                textResIdOlder = R.string.versions_buy_older_journal;
            } else if (version.getDocumentType() == 1) {
                textResIdNewer = R.string.versions_buy_newer_lbw;
                textResIdOlder = R.string.versions_buy_older_lbw;
            } else {
                textResIdNewer = R.string.versions_buy_newer_book;
                textResIdOlder = R.string.versions_buy_older_book;
            }

            ((TextView) buyNewerView).setText(textResIdNewer);
            ((TextView) buyElderView).setText(textResIdOlder);
        }

        // The print icon needs both the adapter's showPrintShop flag and the version's own
        // print-shop flag.
        printImageView.setVisibility(showPrintShop && version.isPrintShop() ? View.VISIBLE : View.GONE);

        // New listeners on every bind hold only the position and look the version up when tapped,
        // so they act on whatever the list holds at that position then.
        deleteView.setOnClickListener(new DeleteClickListener(position));
        buyElderView.setOnClickListener(new BuyClickListener(position));
        buyNewerView.setOnClickListener(new BuyClickListener(position));
        loadElderView.setOnClickListener(new LoadClickListener(position));
        loadNewerView.setOnClickListener(new LoadClickListener(position));
        reloadTextView.setOnClickListener(new ReloadClickListener(position));
        loadCancelImageView.setOnClickListener(new CancelLoadClickListener(position));
        // The desk toggle holds the Version object itself rather than a position.
        deskImageView.setOnClickListener(new DeskToggleClickListener(version));
        printImageView.setOnClickListener(new PrintClickListener(position));
        coverImageView.setOnClickListener(new OpenReaderClickListener(position));
        coverImageView.setOnLongClickListener(new SelectLongClickListener(position));
        // The more arrow flips expansion and rebinds just this row, without notifyDataSetChanged.
        moreImageView.setOnClickListener(v -> toggleExpanded(version, buttonsView, descriptionTextView, convertView, position, v));
    }

    /**
     * Flips the version's flag, sets the row's layout rules and line limit to match, and then
     * calls bindView, which works out the text and the same rules again from expandedStates.
     */
    private void toggleExpanded(final Version version, View buttonsView, TextView descriptionTextView, View convertView, int position, View moreImageView) {
        if (expandedStates.get(version.getVersionId(), false)) {
            expandedStates.put(version.getVersionId(), false);

            RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsView.getLayoutParams();
            buttonsLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.list_item_version_cover_group);
            buttonsLayoutParams.addRule(RelativeLayout.BELOW, 0);
            buttonsView.setLayoutParams(buttonsLayoutParams);

            RelativeLayout.LayoutParams descriptionLayoutParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
            descriptionLayoutParams.addRule(RelativeLayout.ABOVE, R.id.list_item_version_buttons);
            descriptionTextView.setLayoutParams(descriptionLayoutParams);

            descriptionTextView.measure(0, 0);
            buttonsView.measure(0, 0);

            // Recomputes the same text room as the constructor does, from the current resources
            // and screen width.
            int minCoverHeight = resources.getDimensionPixelSize(R.dimen.document_info_version_item_cover_min_height);
            int textWidth = KeyboardUtils.getScreenWidth(activity) - resources.getDimensionPixelSize(R.dimen.document_info_version_item_cover_width) - resources.getDimensionPixelSize(R.dimen.spacing_24) * 2 - resources.getDimensionPixelSize(R.dimen.spacing_8) * 3;
            // Lays out the text the view shows right now, which is the full text because the row
            // was expanded until this call.
            StaticLayout layout = new StaticLayout(descriptionTextView.getText(), descriptionTextView.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            int buttonsHeight = buttonsView.getMeasuredHeight();
            int minLines = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (layout.getLineBottom(i) > minCoverHeight - buttonsHeight) {
                    minLines = i;
                    break;
                }
            }

            // minLines stays 0 when every line fits.
            descriptionTextView.setMaxLines(minLines);

        } else {
            expandedStates.put(version.getVersionId(), true);

            RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsView.getLayoutParams();
            buttonsLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            buttonsLayoutParams.addRule(RelativeLayout.BELOW, R.id.list_item_version_description);
            buttonsView.setLayoutParams(buttonsLayoutParams);

            RelativeLayout.LayoutParams descriptionLayoutParams = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();
            descriptionLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            descriptionLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            descriptionTextView.setLayoutParams(descriptionLayoutParams);

            // Lifts the limit so the full text can show; bindView below sets the full text.
            descriptionTextView.setMaxLines(Integer.MAX_VALUE);
        }

        // The rebind derives everything again from the new flag, so the settings above mainly
        // matter until it runs.
        bindView(convertView, version, position);
    }

    public void setSelectedVersionId(long selectedVersionId) {
        this.selectedVersionId = selectedVersionId;
    }

    /**
     * Keeps the list as given; nothing here notifies the list view, so the caller has to do that.
     */
    public void setDocumentAndVersions(Document document, List<Version> versions) {
        this.document = document;
        this.versions = versions;
    }

    private class DeleteClickListener implements View.OnClickListener {

        private int position;

        private DeleteClickListener(int position) {
            this.position = position;
        }

        private void deleteVersion() {
            // The id is read when the user confirms, through the row's position.
            long versionId = getItemId(position);
            // The version leaves the desk before it is deleted, and observers are told about the
            // change afterwards.
            App.getLibraryManager().removeFromDesk(versionId);
            App.getLibraryManager().deleteVersion(versionId);
            App.getChangeNotifier().notifyVersionChanged(versionId);
        }

        @Override
        public void onClick(View view) {
            // The selection is reset straight away, even if the user then answers no; the delete
            // button leaves the row on its next bind.
            selectedVersionId = -1;

            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setTitle(R.string.dialog_title_delete);
            builder.setMessage(R.string.warning_delete_edition);
            builder.setPositiveButton(R.string.yes, R.drawable.ic_done_white, dialog -> deleteVersion());
            builder.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
            builder.create().show();
        }
    }

    private class BuyClickListener implements View.OnClickListener {

        private int position;

        public BuyClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Casts the activity to BaseActivity to reach its fragment manager for the purchase
            // dialog.
            PurchaseVersionFragment.newInstance(getItemId(position)).show(((BaseActivity) activity).getSupportFragmentManager(), PurchaseVersionFragment.TAG);
        }
    }

    private class LoadClickListener implements View.OnClickListener {

        private int position;

        public LoadClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            long versionId = getItemId(position);
            // Starts the download, then announces the change so rows can show the new download
            // state.
            App.getLibraryManager().download(versionId);
            App.getChangeNotifier().notifyVersionChanged(versionId);
        }
    }

    private class ReloadClickListener implements View.OnClickListener {

        private int position;

        public ReloadClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            long versionId = getItemId(position);
            App.getLibraryManager().reloadVersion(versionId);
            App.getChangeNotifier().notifyVersionChanged(versionId);
        }
    }

    private class CancelLoadClickListener implements View.OnClickListener {

        private int position;

        public CancelLoadClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            final long versionId = getItemId(position);

            // Cancels on a plain new thread so the tap returns at once; no change is announced
            // from here.
            new Thread() {
                @Override
                public void run() {
                    App.getLibraryManager().cancelDownload(versionId);
                }
            }.start();
        }
    }

    private class DeskToggleClickListener implements View.OnClickListener {

        private Version version;

        public DeskToggleClickListener(Version version) {
            this.version = version;
        }

        @Override
        public void onClick(View view) {
            long versionId = version.getVersionId();
            boolean isSelected;

            // Follows isOnDesk as the Version reported it at bind time; only the icon's selection
            // is flipped, with no rebind.
            if (version.isOnDesk()) {
                App.getLibraryManager().removeFromDesk(versionId);
                isSelected = false;
            } else {
                App.getLibraryManager().addToDesk(versionId);
                isSelected = true;
            }

            view.setSelected(isSelected);
        }
    }

    private class PrintClickListener implements View.OnClickListener {

        private int position;

        public PrintClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            long versionId = getItemId(position);
            // The print dialog opens only when the activity is a FragmentActivity; otherwise the
            // tap does nothing.
            if (activity instanceof FragmentActivity) {
                PrintShopDialog.show(versionId, ((FragmentActivity) activity).getSupportFragmentManager());
            }
        }
    }

    private class OpenReaderClickListener implements View.OnClickListener {

        private int position;

        public OpenReaderClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Version version = (Version) getItem(position);
            // Only an owned, downloaded version opens; it is put on the desk first, then the
            // reader starts.
            if (version.isDownloaded() && version.isOwner()) {
                App.getLibraryManager().addToDesk(version.getVersionId());
                ReaderActivity.startReader(version.getVersionId(), activity);
            }
        }
    }

    private class SelectLongClickListener implements View.OnLongClickListener {

        private int position;

        public SelectLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view) {
            long versionId = getItemId(position);
            // Selects this version and redraws every row, so the delete button moves here;
            // returning true consumes the long press, so no click follows it.
            setSelectedVersionId(versionId);
            notifyDataSetChanged();
            return true;
        }
    }
}
