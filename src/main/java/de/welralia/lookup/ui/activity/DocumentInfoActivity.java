/*
 * Shows the details page for one library item: cover, bibliographic metadata, description, a list
 * of versions, and buttons to buy, download, resume, cancel, delete, share or put the item on the
 * desk. The item arrives through the intent built by start, and loadData fetches its document and
 * versions from the repository and sorts them. Most update methods derive a view's visibility or
 * label from flags gathered across every version. onCreate binds the metadata once, while onStart
 * and the repository listener reload the data and rerun the update methods, so buttons follow
 * download and rights changes. Several click handlers pick a target version by scanning the list,
 * call the library manager, then notify the repository, which triggers that listener.
 */
package de.welralia.lookup.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ReadRightNotification;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.DocumentCategoriesFragment;
import de.welralia.lookup.ui.fragment.printshop.PrintShopDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;
import de.welralia.lookup.ui.view.ScheduleView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.CoverResolver;
import unnamed.DownloadTask;
import unnamed.ErrorInfo;
import unnamed.ImageLoader;
import unnamed.LibraryItem;
import unnamed.ReaderController;
import unnamed.ShareUtils;
import unnamed.StringFormatter;
import unnamed.VersionEvents;
import unnamed.DocumentInfoVersionAdapter;

public class DocumentInfoActivity extends BaseActivity implements ViewTreeObserver.OnScrollChangedListener {

	private View backButton;
	private View shareButton;
	private TextView actionbarTitleView;
	private ScrollView scrollView;

	private ImageView coverImage;
	private View trialBadge;
	private View archiveBadge;

	private TextView deleteButton;
	private View progressContainer;
	private TextView progressLabel;
	private ProgressBar progressBar;
	private View cancelButton;
	private TextView printButton;
	private TextView deskButton;

	private TextView buyButton;
	private TextView categoryButton;
	private TextView trialLoadButton;
	private TextView loadButton;
	private View reloadButton;

	private TextView authorsView;
	private TextView documentTitleView;
	private TextView signView;
	private TextView editionJournalView;
	private TextView publisherView;
	private TextView typeView;
	private TextView editionView;
	private TextView pagesView;
	private TextView seriesView;
	private TextView isbnView;
	private TextView languageView;
	private TextView formatView;
	private View missingRightsNotifier;

	private View descriptionGroup;
	private TextView descriptionView;

	private TextView versionsTitleView;

	private ScheduleView versionsList;

	private DocumentInfoVersionAdapter versionAdapter;

	/**
	 * The item passed in the intent; every data load and most handlers key off its id or document
	 * id.
	 */
	private LibraryItem libraryItem;
	private Document document;
	/**
	 * Sorted by loadData and replaced on every reload, so handlers always scan the latest
	 * snapshot.
	 */
	private List<Version> versions;
	/**
	 * Fetched once in onCreate; onStart and the version listener do not refresh it.
	 */
	private List<ReadRightNotification> readRightNotifications;

	/**
	 * Null until bindDocumentInfo runs, which only happens when a display version exists;
	 * onShareClick uses this null as its guard.
	 */
	private StringBuilder shareTextBuilder;
	private StringBuilder contentBuilder;

	private ReaderController readerController;

	/**
	 * Must run after the layout is set and the custom action bar view is installed, because every
	 * lookup here reads from one of those two view trees.
	 */
	protected void findViews() {
		View actionBarCustomView = requireActionBar().getCustomView();
		backButton = actionBarCustomView.findViewById(R.id.actionbar_document_info_back);
		shareButton = actionBarCustomView.findViewById(R.id.actionbar_document_info_share);
		actionbarTitleView = (TextView) actionBarCustomView.findViewById(R.id.actionbar_document_info_title);
		scrollView = (ScrollView) findViewById(R.id.activity_document_info_scroll_view);

		coverImage = (ImageView) findViewById(R.id.activity_document_info_cover);
		trialBadge = findViewById(R.id.activity_document_info_trial);
		archiveBadge = findViewById(R.id.activity_document_info_archive);

		deleteButton = (TextView) findViewById(R.id.activity_document_info_delete);
		progressContainer = findViewById(R.id.document_info_progress_container);
		progressLabel = (TextView) findViewById(R.id.document_info_progress_label);
		progressBar = (ProgressBar) findViewById(R.id.document_info_progress);
		cancelButton = findViewById(R.id.document_info_cancel);
		printButton = (TextView) findViewById(R.id.activity_document_info_print);
		deskButton = (TextView) findViewById(R.id.activity_document_info_desk);

		buyButton = (TextView) findViewById(R.id.activity_document_info_buy);
		categoryButton = (TextView) findViewById(R.id.activity_document_info_category);
		trialLoadButton = (TextView) findViewById(R.id.activity_document_info_trial_load);
		loadButton = (TextView) findViewById(R.id.document_info_load);
		reloadButton = findViewById(R.id.document_info_reload);

		authorsView = (TextView) findViewById(R.id.document_authors);
		documentTitleView = (TextView) findViewById(R.id.document_title);
		signView = (TextView) findViewById(R.id.document_sign);
		editionJournalView = (TextView) findViewById(R.id.version_edition_journal);
		publisherView = (TextView) findViewById(R.id.publisher_name);
		typeView = (TextView) findViewById(R.id.document_type);
		editionView = (TextView) findViewById(R.id.version_edition);
		pagesView = (TextView) findViewById(R.id.version_pages);
		seriesView = (TextView) findViewById(R.id.document_series);
		isbnView = (TextView) findViewById(R.id.document_isbn);
		languageView = (TextView) findViewById(R.id.document_language);
		formatView = (TextView) findViewById(R.id.document_format);
		missingRightsNotifier = findViewById(R.id.document_missing_read_rights_notifier);

		descriptionGroup = findViewById(R.id.document_info_description_group);
		descriptionView = (TextView) findViewById(R.id.activity_document_info_description);

		versionsTitleView = (TextView) findViewById(R.id.document_info_versions_title);
		versionsList = (ScheduleView) findViewById(R.id.activity_document_info_versions_list);
	}

	/**
	 * The extra key must match the one read in onCreate; LibraryItem travels as a parcelable
	 * extra.
	 */
	public static void start(LibraryItem libraryItem, Context context) {
		Intent intent = new Intent(context, DocumentInfoActivity.class);
		intent.putExtra("EXTRA_LIBRARY_ITEM", libraryItem);
		context.startActivity(intent);
	}

	// Sorts versions by descending id
	private static class VersionIdComparator implements Comparator<Version> {

		@Override
		public int compare(Version lhs, Version rhs) {
			// The subtraction compares rhs before lhs, which is what puts higher ids first.
			return (int) (rhs.getVersionId() - lhs.getVersionId());
		}

	}

	/**
	 * Finishing returns to whatever screen started this one.
	 */
	private View.OnClickListener backClickListener = view -> onBackClick(view);

	private void onBackClick(View view) {
		finish();
	}

	private View.OnClickListener shareClickListener = view -> onShareClick(view);

	private void onShareClick(View view) {
		// The share text is the metadata block from bindDocumentInfo, then the description block
		// from bindDescription. Both builders are only created when a display version exists, so
		// without one there is nothing to share.
		if (shareTextBuilder == null) {
			return;
		}
		ShareUtils.shareText(this, this.shareTextBuilder.toString() + "\n" + this.contentBuilder.toString(), R.string.share_with);
	}

	private View.OnClickListener printClickListener = view -> onPrintClick(view);

	private void onPrintClick(View view) {
		// The print shop dialog is keyed by the library item id, not by a version id.
		PrintShopDialog.show(libraryItem.getId(), getSupportFragmentManager());
	}

	private View.OnClickListener deskClickListener = view -> onDeskClick(view);

	private void onDeskClick(View view) {
		// Relies on the desk button being visible only when a downloaded version exists, so this
		// is not null when clicked. The selected state set by updateDeskButton tells which way to
		// toggle.
		Version version = getLatestDownloadedVersion();
		if (view.isSelected()) {
			App.getLibraryManager().removeFromDesk(version.getVersionId());
		} else {
			App.getLibraryManager().putOnDesk(version.getVersionId());
		}
	}

	private View.OnClickListener coverClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onCoverClick(v);
		}
	};

	private void onCoverClick(View v) {
		// Opening the reader puts the version on the desk first, clears the controller, then
		// finishes this screen so Back does not land here again. Nothing happens when no readable
		// version is found.
		Version version = App.getDocumentRepository().findReadableVersion(libraryItem, false);
		if (version != null) {
			App.getLibraryManager().putOnDesk(version.getVersionId());
			readerController.clear();
			ReaderActivity.startReader(version.getVersionId(), this);
			finish();
		}
	}

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deleting asks for confirmation first; only the positive button runs the deletion.
			AlertDialogBuilder dialog = new AlertDialogBuilder(DocumentInfoActivity.this);
			dialog.setTitle(R.string.dialog_title_delete);
			dialog.setMessage(R.string.warning_delete_all_editions);
			dialog.setPositiveButton(R.string.yes, R.drawable.ic_done_white, view -> confirm(view));
			dialog.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
			dialog.create().show();
		}

		private void confirm(View view) {
			deleteAllDownloaded();
		}

		private void deleteAllDownloaded() {
			// For each downloaded version, removes it from the desk before deleting its files,
			// then notifies the repository so rightsListener reloads and hides the delete and desk
			// buttons.
			for (Version version : versions) {
				if (version.isDownloaded()) {
					App.getLibraryManager().removeFromDesk(version.getVersionId());
					App.getLibraryManager().deleteVersion(version.getVersionId());
					App.getDocumentRepository().notifyVersionChanged(version.getVersionId());
				}
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A downloading version whose task is NOT_RUNNING counts as queued; any other
			// downloading version counts as active. With the list sorted by descending id, later
			// matches overwrite earlier ones, so the lowest matching id wins in each group. An
			// active download takes priority over a queued one.
			long downloadingVersionId = -1L;
			long queuedVersionId = -1L;

			for (Version version : versions) {
				if (version.isDownloading()
						&& App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING) {
					queuedVersionId = version.getVersionId();
				} else if (version.isDownloading()) {
					downloadingVersionId = version.getVersionId();
				}
			}

			if (downloadingVersionId != -1L) {
				// Cancellation runs on a new thread so the library manager's call does not block
				// the UI thread.
				cancelDownloadAsync(downloadingVersionId);
			} else if (queuedVersionId != -1L) {
				// A queued download has no running task to stop, so its version is deleted
				// directly instead.
				App.getLibraryManager().deleteVersion(queuedVersionId);
			}
		}
	};

	private void cancelDownloadAsync(long versionId) {
		new Thread(() -> cancelDownload(versionId)).start();
	}

	private static void cancelDownload(long versionId) {
		App.getLibraryManager().cancelDownload(versionId);
	}

	private View.OnClickListener trialLoadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Picks the highest id among versions that are trial readable, not owned and not
			// downloaded; -1 means none qualifies and the click does nothing. For example,
			// eligible ids 12 and 15 start the download of 15.
			long longestTrial = -1L;
			for (Version version : versions) {
				if (!version.isOwner() && version.isTrialReading() && !version.isDownloaded()) {
					if (version.getVersionId() > longestTrial) {
						longestTrial = version.getVersionId();
					}
				}
			}

			if (longestTrial >= 0) {
				App.getLibraryManager().startDownload(longestTrial);
				// Notifying the repository makes rightsListener refresh the buttons and progress
				// bar for the new download.
				App.getDocumentRepository().notifyVersionChanged(longestTrial);
			}
		}
	};

	private View.OnClickListener loadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starts the highest owned version whose download task is in the NOT_RUNNING state; -1
			// stays when no version matches.
			long latestPending = -1L;
			for (Version version : versions) {
				if (version.isOwner()
						&& App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING
						&& version.getVersionId() > latestPending) {
					latestPending = version.getVersionId();
				}
			}
			if (latestPending != -1L) {
				App.getLibraryManager().startDownload(latestPending);
				App.getDocumentRepository().notifyVersionChanged(latestPending);
			}
		}
	};

	private View.OnClickListener reloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resumes the highest-id version that is marked as downloading but whose task is not
			// running, the same case that makes updateProgress show this button.
			long latest = -1L;
			for (Version version : versions) {
				if (version.isDownloading()
						&& App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING) {
					if (version.getVersionId() > latest) {
						latest = version.getVersionId();
					}
				}
			}
			if (latest != -1L) {
				App.getLibraryManager().resumeDownload(latest);
				App.getDocumentRepository().notifyVersionChanged(latest);
			}
		}
	};

	private View.OnClickListener buyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PurchaseVersionFragment.newInstance(libraryItem.getId()).show(getSupportFragmentManager(), PurchaseVersionFragment.TAG);
		}
	};

	private View.OnClickListener categoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dismiss listener refreshes the category button's activated state once the dialog
			// closes.
			DocumentCategoriesFragment.newInstance(libraryItem, categoriesListener).show(getSupportFragmentManager(),
					DocumentCategoriesFragment.TAG);
		}
	};

	/**
	 * Called by readerController once a version it handles is ready, and opens that version in the
	 * reader.
	 */
	private ReaderController.OnVersionReadyListener downloadListener = version -> openReader(version);

	private void openReader(Version version) {
		ReaderActivity.startReader(version.getVersionId(), this);
	}

	private void clearSelection() {
		// Remove latest selection
		if (versionAdapter.getSelectedVersionId() != -1L) {
			versionAdapter.setSelectedVersionId(-1L);
			versionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		requireActionBar().setCustomView(R.layout.view_actionbar_document_info);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_document_info);

		// The controller is created before any view setup so restoreState and the onStart calls
		// below can use it.
		readerController = new ReaderController(this);
		readerController.setEnabled(false);
		readerController.setListener(downloadListener);

		libraryItem = (LibraryItem) getIntent().getParcelableExtra("EXTRA_LIBRARY_ITEM");
		readRightNotifications = App.getLibraryManager().getReadRightNotifications();

		// document and versions must be loaded before setupViews, which reads them. findViews
		// reads the action bar custom view that setupActionBar installs.
		loadData(libraryItem);

		findViews();
		setupViews();

		// On recreation the fragment manager may restore an open categories dialog; giving it this
		// instance's listener lets its dismissal update this screen's category button.
		if (savedInstanceState != null) {
			readerController.restoreState(savedInstanceState);
			DocumentCategoriesFragment fragment = (DocumentCategoriesFragment) getSupportFragmentManager().findFragmentByTag(DocumentCategoriesFragment.TAG);
			if (fragment != null) {
				fragment.setDismissListener(categoriesListener);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	protected void setupViews() {
		// Guarded because the title view is looked up in the custom action bar view rather than in
		// the content layout.
		if (actionbarTitleView != null) {
			actionbarTitleView.setText(document.getTitleshort());
		}
		// Posted so the cover's width has been measured by layout before the height is computed
		// from it.
		coverImage.post(() -> adjustCoverHeight());
		coverImage.setOnClickListener(coverClickListener);
		loadCover();
		// Metadata, description and share text are bound only when a display version exists; with
		// an empty versions list these sections keep their layout defaults and sharing is
		// disabled.
		Version version = getDisplayVersion();
		if (version != null) {
			bindDocumentInfo(version);
			bindDescription(version);
			updateMissingRightsNotifier();
		}
		setupVersionList();

		deleteButton.setOnClickListener(deleteClickListener);
		shareButton.setOnClickListener(shareClickListener);
		printButton.setOnClickListener(printClickListener);
		deskButton.setOnClickListener(deskClickListener);

		trialLoadButton.setOnClickListener(trialLoadClickListener);
		loadButton.setOnClickListener(loadClickListener);
		reloadButton.setOnClickListener(reloadClickListener);

		buyButton.setOnClickListener(buyClickListener);
		categoryButton.setOnClickListener(categoryClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
		backButton.setOnClickListener(backClickListener);

		categoryButton.setActivated(App.getLibraryManager().hasCategories(libraryItem.getDocumentId()));
	}

	/**
	 * The version list and its heading are hidden when the adapter holds one entry or none.
	 * Otherwise the heading depends on the document type: 4 and 3 get their own strings and every
	 * other type uses the default one.
	 */
	private void setupVersionList() {
		versionAdapter = new DocumentInfoVersionAdapter(this, false);
		versionAdapter.setDocumentAndVersions(document, versions);
		versionsList.setAdapter(versionAdapter);
		// Any scroll of the page clears the list's current selection through onScrollChanged.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		versionsList.refresh();
		if (versionAdapter.getCount() <= 1) {
			versionsList.setVisibility(View.GONE);
			versionsTitleView.setVisibility(View.GONE);
		} else {
			versionsList.setVisibility(View.VISIBLE);
			versionsTitleView.setVisibility(View.VISIBLE);
			switch (document.getDocumentType()) {
				case 4:
					versionsTitleView.setText(getString(R.string.versions_book));
					break;
				case 3:
					versionsTitleView.setText(getString(R.string.versions_journal));
					break;
				default:
					versionsTitleView.setText(getString(R.string.versions_lbw));
					break;
			}
		}
	}

	@Override
	public void onScrollChanged() {
		clearSelection();
	}

	/**
	 * Data is reloaded here because versions may have changed while the screen was stopped; the
	 * listener added here is removed in onStop, so updates only arrive while the screen is
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		readerController.onStart();
		readerController.register();

		App.getDocumentRepository().addListener(rightsListener);

		loadData(libraryItem);
		versionAdapter.setDocumentAndVersions(document, versions);
		versionAdapter.notifyDataSetChanged();

		updateDeleteButton();
		updateDeskButton();
		updateTrialViews();
		updateLoadButton();
		updateArchiveBadge();
		updateProgress();
		updateBuyButton();
		updatePrintButton();
	}

	@Override
	public void onStop() {
		readerController.unregister();

		App.getDocumentRepository().removeListener(rightsListener);

		super.onStop();
	}

	private void loadData(LibraryItem libraryItem) {
		document = App.getDocumentRepository().getDocument(libraryItem);
		versions = App.getDocumentRepository().getVersions(libraryItem);
		// Sorting in place relies on the repository returning a mutable list.
		Collections.sort(versions, new VersionIdComparator());
	}

	/**
	 * Returns the downloaded version with the highest id, or null when nothing is downloaded.
	 */
	private Version getLatestDownloadedVersion() {
		Version latest = null;
		for (Version version : versions) {
			if (version.isDownloaded()) {
				if (latest == null || version.getVersionId() > latest.getVersionId()) {
					latest = version;
				}
			}
		}
		return latest;
	}

	/**
	 * Chooses in priority order: the highest downloaded version, else the highest owned one, else
	 * the highest of all. For example, ids 5 (owned), 7 (downloaded) and 9 give 7; with nothing
	 * downloaded they give 5; with neither flag set they give 9. An empty list gives null.
	 */
	private Version getDisplayVersion() {
		Version latest = null;
		Version latestAny = null;
		Version latestOwned = null;

		for (Version version : versions) {
			if (latestAny == null || version.getVersionId() > latestAny.getVersionId()) {
				latestAny = version;
			}

			if (version.isOwner()) {
				if (latestOwned == null || version.getVersionId() > latestOwned.getVersionId()) {
					latestOwned = version;
				}
			}

			if (version.isDownloaded()) {
				if (latest == null || version.getVersionId() > latest.getVersionId()) {
					latest = version;
				}
			}
		}
		if (latest == null) {
			if (latestOwned == null) {
				latest = latestAny;
			} else {
				latest = latestOwned;
			}
		}

		return latest;
	}

	private void loadCover() {
		Version version = getDisplayVersion();
		// The cover follows the display version, so it can change after a download or purchase
		// once loadCover runs again.
		ImageLoader.load(CoverResolver.resolve(document, version), coverImage);
	}

	private void appendIfNotEmpty(StringBuilder builder, TextView view) {
		// Skipping empty fields keeps blank lines out of the shared text.
		if (!TextUtils.isEmpty(view.getText())) {
			builder.append(view.getText()).append('\n');
		}
	}

	private void bindDocumentInfo(Version version) {
		StringFormatter.fillDocumentInfo(this, LibraryItem.Type.DOCUMENT, document, version, authorsView,
				documentTitleView, signView, editionJournalView, publisherView, typeView, editionView,
				pagesView, seriesView, isbnView, languageView, formatView);

		shareTextBuilder = new StringBuilder();
		appendIfNotEmpty(shareTextBuilder, authorsView);
		appendIfNotEmpty(shareTextBuilder, documentTitleView);
		appendIfNotEmpty(shareTextBuilder, signView);
		appendIfNotEmpty(shareTextBuilder, editionJournalView);
		appendIfNotEmpty(shareTextBuilder, publisherView);
		// An extra newline separates the author and title block from the detail fields.
		shareTextBuilder.append('\n');
		appendIfNotEmpty(shareTextBuilder, typeView);
		appendIfNotEmpty(shareTextBuilder, editionView);
		appendIfNotEmpty(shareTextBuilder, pagesView);
		appendIfNotEmpty(shareTextBuilder, seriesView);
		appendIfNotEmpty(shareTextBuilder, isbnView);
		appendIfNotEmpty(shareTextBuilder, languageView);
		appendIfNotEmpty(shareTextBuilder, formatView);
	}

	private void bindDescription(Version version) {
		String summary = null;

		// Types 2, 3, 5 and 6 use the version's own description unless the document is single
		// cover or archive; types 1 and 4 use the document's. Any other type leaves the summary
		// null, which hides the section.
		switch (document.getDocumentType()) {
			case 2:
			case 3:
			case 5:
			case 6:
				if (!document.isSingleCover() && !document.isArchive()) {
					summary = version.getDescription();
					break;
				}
				// Single cover and archive documents use the document description
			case 1:
			case 4:
				summary = document.getDescription();
				break;
		}
		boolean empty = TextUtils.isEmpty(summary);
		if (empty) {
			descriptionGroup.setVisibility(View.GONE);
		} else {
			descriptionGroup.setVisibility(View.VISIBLE);
			descriptionView.setText(summary);
		}

		// Rebuilt even when the summary is empty, so onShareClick can append it without a null
		// check.
		contentBuilder = new StringBuilder();
		if (!empty) {
			contentBuilder.append(getString(R.string.document_info_content));
			contentBuilder.append('\n');
			contentBuilder.append(summary);
			contentBuilder.append('\n');
		}
	}

	private void updateMissingRightsNotifier() {
		// Shown only when no version is owned or trial readable, which includes an empty versions
		// list.
		boolean show = true;

		for (Version version : versions) {
			if (version.isOwner() || version.isTrialReading()) {
				show = false;
				break;
			}
		}

		missingRightsNotifier.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateBuyButton() {
		boolean owner = false;
		boolean shop = false;
		boolean downloading = false;
		boolean downloaded = false;

		for (Version version : versions) {
			owner |= version.isOwner();
			shop |= version.isShop();
			downloading |= version.isDownloading();
			downloaded |= version.isDownloaded();
		}

		boolean showNotification = false;
		for (ReadRightNotification notification : readRightNotifications) {
			if (notification.getDocumentId() == document.getDocumentId()) {
				showNotification = true;
				break;
			}
		}

		// The shop check uses the document's flag for document items and any version's flag for
		// version items. Even then the button needs at most one version that is not owned, or a
		// read-right notification for this document, and it is hidden while anything downloads.
		if((libraryItem.getType()==LibraryItem.Type.DOCUMENT&&document.isShop()) || (libraryItem.getType()==LibraryItem.Type.VERSION&&shop)) {
			if ((versions.size()<=1&&!owner) || showNotification) {
				if(downloading) {
					buyButton.setVisibility(View.GONE);
				} else {
					buyButton.setVisibility(View.VISIBLE);
					// Once something is downloaded, for example a trial, the label offers the full
					// version instead of a plain purchase.
					buyButton.setText(downloaded? R.string.document_info_buy_full_version: R.string.document_info_buy);
				}
			} else {
				buyButton.setVisibility(View.GONE);
			}
		} else {
			buyButton.setVisibility(View.GONE);
		}
	}

	private void updateArchiveBadge() {
		if(document.isArchive()) {
			archiveBadge.setVisibility(View.VISIBLE);
		} else {
			archiveBadge.setVisibility(View.GONE);
		}
	}

	private void updateDeleteButton() {
		boolean downloaded = false;

		for (Version version : versions) {
			downloaded |= version.isDownloaded();
		}

		if (downloaded) {
			// getDeleteTextRes is only reached when a downloaded version exists, which it
			// requires.
			deleteButton.setText(getDeleteTextRes());
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
	}

	private void updateDeskButton() {
		Version downloadedVersion = getLatestDownloadedVersion();
		if(downloadedVersion==null) {
			deskButton.setVisibility(View.GONE);
		} else {
			deskButton.setVisibility(View.VISIBLE);
			// The selected state is what onDeskClick reads to choose between removing and adding.
			if(downloadedVersion.isOnDesk()) {
				deskButton.setSelected(true);
				deskButton.setText(R.string.document_info_remove_from_desk);
			} else {
				deskButton.setSelected(false);
				deskButton.setText(R.string.document_info_put_on_desk);
			}
		}
	}

	private void updateLoadButton() {
		boolean owner = false;
		boolean downloading = false;
		boolean downloaded = false;
		Version version = null; // Latest owned version not downloaded

		for (Version v : versions) {
			owner |= v.isOwner();
			downloading |= v.isDownloading();
			downloaded |= v.isDownloaded();
			if (v.isOwner() && !v.isDownloaded()) {
				if (version == null) {
					version = v;
				} else if (v.getVersionId() > version.getVersionId()) {
					version = v;
				}
			}
		}

		// Only offered for single-version items that are owned and neither downloaded nor
		// downloading; with several versions the version list handles loading. The size label is
		// set only when an owned, undownloaded version exists.
		if ((versions.size() <= 1) && owner && !downloaded && !downloading) {
			loadButton.setVisibility(View.VISIBLE);
			if (version != null) {
				String size = StringFormatter.formatWithSize(this, R.string.versions_load, version.getSize());
				loadButton.setText(size);
			}
		} else {
			loadButton.setVisibility(View.GONE);
		}
	}

	private void updateProgress() {
		boolean downloading = false;
		boolean owner = false;
		boolean trialReading = false;
		boolean pending = false;
		int progress = 0;
		for (Version version : versions) {
			owner |= version.isOwner();
			trialReading |= version.isTrialReading();
			downloading |= version.isDownloading();
			pending |= version.isDownloading()
					&& App.getDownloadManager().getTask(version.getVersionId()).getState() == DownloadTask.DownloadState.NOT_RUNNING;
			if (version.isDownloading()) {
				// Owned or non-trial downloads measure against the full page count, trial
				// downloads against the trial page count. For example, 30 of 120 pages gives 25.
				// With several downloading versions the last one scanned, the lowest id, sets the
				// value.
				if (version.isOwner() || !version.isTrialReading()) {
					progress = (int) ((float) version.getPagesDownloaded() / version.getPageCount() * 100.0f);
				} else {
					progress = (int) ((float) version.getPagesDownloaded() / version.getTrialPageCount() * 100.0f);
				}
			}
		}

		// The bar is shown for single-version items or for unowned trials; other multi-version
		// downloads are not shown here.
		if (downloading && (versions.size() <= 1 || (!owner && trialReading))) {
			progressContainer.setVisibility(View.VISIBLE);
			// Zero is raised to 2 so a just-started download still shows a sliver of bar.
			progressBar.setProgress(progress == 0 ? 2 : progress);
			// A downloading version whose task is not running counts as pending, so the reload
			// button replaces the percentage label.
			if (pending) {
				reloadButton.setVisibility(View.VISIBLE);
				progressLabel.setVisibility(View.GONE);
			} else {
				progressLabel.setText(getString(R.string.document_info_loading, progress));
				reloadButton.setVisibility(View.GONE);
				progressLabel.setVisibility(View.VISIBLE);
			}
		} else {
			progressContainer.setVisibility(View.GONE);
		}
	}

	private void updatePrintButton() {
		// The print button is hidden in every state.
		printButton.setVisibility(View.GONE);
	}

	private void updateTrialViews() {
		boolean trial = false;
		boolean owner = false;
		boolean downloading = false;
		boolean downloaded = false;
		Version version = null; // Latest trial version that is neither owned nor downloaded
		for (Version v : versions) {
			trial |= v.isTrialReading();
			owner |= v.isOwner();
			downloading |= v.isDownloading();
			downloaded |= v.isDownloaded();
			if (!v.isOwner() && v.isTrialReading() && !v.isDownloaded()) {
				if (version == null) {
					version = v;
				} else if (v.getVersionId() > version.getVersionId()) {
					version = v;
				}
			}
		}

		// The trial button needs a trial version with nothing owned, downloaded or downloading.
		// The trial badge instead marks an unowned trial that has already been downloaded.
		if (trial && !owner && !downloaded && !downloading) {
			if (version != null) {
				String size = StringFormatter.formatWithSize(this, R.string.trial, version.getTrialSize());
				trialLoadButton.setText(size);
			}
			trialLoadButton.setVisibility(View.VISIBLE);
		} else {
			trialLoadButton.setVisibility(View.GONE);
		}

		if (trial && !owner && downloaded) {
			trialBadge.setVisibility(View.VISIBLE);
		} else {
			trialBadge.setVisibility(View.GONE);
		}
	}

	// Keeps the cover's aspect ratio
	private void adjustCoverHeight() {
		// Height equals width divided by 0.704; a 352 pixel wide cover gets 500 pixels of height.
		int height = (int) (coverImage.getWidth() / 0.704F);
		ViewGroup.LayoutParams params = coverImage.getLayoutParams();
		params.height = height;
		coverImage.setLayoutParams(params);
	}

	private int getDeleteTextRes() {
		Version version = getLatestDownloadedVersion();
		int res = 0;

		// Owned downloads get a label by document type, with 0 for types not listed; a non-owned
		// download is treated as a trial.
		if (version.isOwner()) {
			switch (version.getDocumentType()) {
				case 1:
					res = R.string.document_info_delete_all_lbw;
					break;
				case 2:
				case 4:
				case 5:
				case 6:
					res = R.string.document_info_delete_all_books;
					break;
				case 3:
					res = R.string.document_info_delete_all_journal;
					break;
			}
		} else {
			res = R.string.document_info_delete_trial;
		}

		return res;
	}

	private VersionEvents.Listener rightsListener = new VersionEvents.ListenerAdapter() {

		@Override
		public void onVersionError(Document d, Version v, ErrorInfo error) {
			// Ignore
		}

		@Override
		public void onVersionChanged(Document d, Version v) {
			// Events for other documents are ignored. Data is reloaded before any update method
			// runs because they all read the refreshed versions list.
			if (libraryItem.getDocumentId() == d.getDocumentId()) {
				loadData(libraryItem);
				updateDeleteButton();
				updateDeskButton();
				updateTrialViews();
				updateLoadButton();
				updateArchiveBadge();
				updateBuyButton();
				updatePrintButton();
				versionAdapter.setDocumentAndVersions(document, versions);
				versionAdapter.notifyDataSetChanged();
				updateProgress();
				loadCover();
			}
		}

	};

	DocumentCategoriesFragment.DocumentCategoriesDismissListener categoriesListener = new DocumentCategoriesFragment.DocumentCategoriesDismissListener() {
		@Override
		public void onDismissed() {
			// Re-reads the category state so the button shows whether the document now has any
			// categories.
			categoryButton.setActivated(App.getLibraryManager().hasCategories(libraryItem.getDocumentId()));
		}
	};

}
