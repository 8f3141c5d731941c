package de.welralia.lookup.ui.activity;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.radaee.pdf.Global;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;
import com.softproduct.mylbw.model.docinfo.LinkInfo;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationBaseActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import de.welralia.lookup.ui.fragment.ContentsFragment;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.pageshare.PageShareDialog;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.AlertDialogBuilder;
import unnamed.AnnotationModeController;
import unnamed.AnnotationSettings;
import unnamed.AppUrlHandler;
import unnamed.Asserts;
import unnamed.AudioPlayer;
import unnamed.BookmarkManager;
import unnamed.DeviceUtils;
import unnamed.DisplayMetricsUtil;
import unnamed.DocumentAudioPlayer;
import unnamed.LocalBroadcasts;
import unnamed.PageAdapter;
import unnamed.ReaderCallbacks;
import unnamed.ReaderHost;
import unnamed.ReturnButtonController;
import unnamed.SearchCallback;
import unnamed.SearchController;
import unnamed.SearchResult;
import unnamed.SearchResultParcel;
import unnamed.StateObserver;
import unnamed.UrlSchemeHandler;

/**
 * Hosts its PDF page fragments and the contents dialog. Fragments register here on attach, report
 * the shown page, taps and link clicks, and read version data and controllers through the getters.
 */
public class ReaderActivity extends ConcurrentReadingActivity implements PDFFragment.FragmentListener,
    ContentsFragment.Listener, ReaderHost, PDFFragment.LinkListener, ReaderCallbacks.ReaderListener,
    ReaderCallbacks.NavigationListener, PDFFragment.TapListener, PDFFragment.ReaderHost {

    private static final String TAG = "ReaderActivity";

    /**
     * Intent extras read in onCreate. The page extra is a 1-based document page, and a missing
     * version id reads as -1.
     */
    private static final String EXTRA_VERSION_ID = "EXTRA_VERSION_ID";
    private static final String EXTRA_PAGE_NUMBER = "EXTRA_PAGE_NUMBER";
    private static final String EXTRA_SEARCH_RESULT = "EXTRA_SEARCH_RESULT";

    /**
     * Local broadcast actions. The three unsupported actions are turned into dialogs by
     * unsupportedReceiver while resumed; the other three are only sent from here.
     */
    private static final String ACTION_DESELECT_ANNOTATION = "ACTION_DESELECT_ANNOTATION";
    private static final String ACTION_INVALIDATE_PAGE = "ACTION_INVALIDATE_PAGE";
    private static final String ACTION_ON_GLOBAL_LAYOUT = "ACTION_ON_GLOBAL_LAYOUT";
    private static final String ACTION_PAGE_UNSUPPORTED = "ACTION_PAGE_UNSUPPORTED";
    public static final String ACTION_ANNOTATIONS_UNSUPPORTED = "ACTION_ANNOTATIONS_UNSUPPORTED";
    public static final String ACTION_BOOKMARKS_UNSUPPORTED = "ACTION_BOOKMARKS_UNSUPPORTED";

    /**
     * One request code is shared by every administration screen started from the reader, so
     * onActivityResult handles all their results the same way.
     */
    private static final int ADMINISTRATION_REQUEST_CODE = 123;

    /**
     * Bundle keys written in onSaveInstanceState and read back in the restore branch of onCreate.
     */
    private static final String STATE_VERSION_ID = "STATE_VERSION_ID";
    private static final String STATE_PAGE_NUMBER = "STATE_PAGE_NUMBER";
    private static final String STATE_ORIENTATION = "STATE_ORIENTATION";
    private static final String STATE_RIGHT_DRAWER_OPENED = "STATE_RIGHT_DRAWER_OPENED";
    private static final String STATE_UI_STATE = "STATE_UI_STATE";
    private static final String STATE_SEARCH_BACK_VERSION_ID = "STATE_SEARCH_BACK_VERSION_ID";
    private static final String STATE_SEARCH_BACK_POSITION_INDEX = "STATE_SEARCH_BACK_POSITION_INDEX";
    private static final String STATE_ADMINISTRATION_BACK_PAGE_INDEX = "STATE_ADMINISTRATION_BACK_PAGE_INDEX";
    private static final String STATE_NEED_TO_LOG_DATA = "STATE_NEED_TO_LOG_DATA";

    private SlidingMenu slidingMenu;

    private View contentView;

    private Document document;
    private Version version;
    private VersionInfo versionInfo;

    private View leftDrawerLayout;
    private View seekBarLayout;
    private ContentsFragment contentsFragment;
    private AnnotationModeController modeController;
    private ViewPager2 pager;
    private PageAdapter pageAdapter;
    private TextView pageLabel;
    private TextView pagesCounter;
    private View newPageIcon;
    private View deletedPageIcon;
    private SeekBar pagesSeekBar;
    private SearchController searchController;
    private BookmarkManager bookmarkManager;
    private AudioPlayer audioPlayer;

    private List<Integer> trialPages = null;
    /**
     * Document pages marked new or deleted, loaded for owned versions and shown as page icons by
     * showPageUi.
     */
    private List<Integer> newPages = new ArrayList<>();
    private List<Integer> deletedPages = new ArrayList<>();

    /**
     * Orientation at creation, saved so that a recreation after rotation can be told apart and not
     * logged as a new opening.
     */
    private int orientation;
    /**
     * Read from saved state and consumed by the first onResume, which reopens the right drawer
     * once.
     */
    private boolean rightDrawerOpened = false;
    /**
     * Consumed by logDocumentOpened: false suppresses exactly the next opening log, after which it
     * returns to true.
     */
    private boolean needToLogData = true;

    /**
     * Holds the back-position stack; entries are pushed as a version id with a 1-based pager page.
     */
    private ReturnButtonController positionSaver;

    /**
     * Starts with the paging UI and app bar shown and the forced bar off; the UI_STATE constants
     * are bit positions inside UiState.
     */
    private final UiState uiState = new UiState();
    private static final int UI_STATE_PAGING = 0;
    private static final int UI_STATE_APP_BAR = 1;
    private static final int UI_STATE_FORCED_APP_BAR = 2;

    /**
     * Fragments currently attached, in attach order; display mode changes and resets are applied
     * to every one of them.
     */
    private final List<PDFFragment> pdfFragments = new ArrayList<>();

    private ReaderCallbacks readerCallbacks;

    private TextView titleView;

    private View backButton;

    private View contentsButton;
    private View searchButton;

    private View adminButton;

    private View buyButton;

    private View rightDrawerButton;

    private View annotationsToggle;
    private View annotationsModeButton;

    private View rightDrawerSearchItem;
    private View rightDrawerAnnotationsItem;
    private View rightDrawerBookmarksItem;

    private View sharePageButton;

    private ImageView audioButton;

    // Search history variables
    private long searchBackVersionId = -1;
    /**
     * Pager index before the first search result of a session was opened; -1 means no search
     * origin is pending.
     */
    private int searchBackPosition = -1;

    /**
     * Pager index at the moment an administration screen was opened, compared with the result page
     * in onActivityResult.
     */
    private int administrationBackPage = -1;

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public VersionInfo getVersionInfo() {

        return versionInfo;
    }

    private void sendDeselectAnnotation() {
        Intent intent = new Intent(ACTION_DESELECT_ANNOTATION);
        LocalBroadcasts.getInstance(this).sendBroadcastSync(intent);
    }

    @Override
    public SlidingMenu getSlidingMenu() {

        return slidingMenu;
    }

    @Override
    public View getLeftDrawerLayout() {
        return leftDrawerLayout;
    }

    /**
     * Throws instead of returning null if called before setupListeners has attached the adapter.
     */
    private PageAdapter getPageAdapter() {

        return Objects.requireNonNull((PageAdapter) pager.getAdapter());
    }

    /**
     * Applies one display mode to every attached fragment, including off-screen neighbours, so a
     * page swiped in already matches the bar state.
     */
    private void setFragmentsMode(int mode) {

        for (PDFFragment fragment : getPdfFragments()) {
            fragment.setDisplayMode(mode);
        }
    }

    /**
     * Resets every attached page fragment; used right after an administration or list screen has
     * been started.
     */
    private void resetFragments() {

        for (PDFFragment fragment : getPdfFragments()) {
            fragment.reset();
        }
    }

    public List<PDFFragment> getPdfFragments() {
        return pdfFragments;
    }

    public PDFFragment getCurrentFragment() {
        return currentFragment;
    }

    public AnnotationModeController getModeController() {
        return modeController;
    }

    /**
     * Picks one of three title patterns: the trial suffix for a non-owner in trial reading, else
     * the edition when it is non-empty, else the short title alone. For example, an owner with an
     * empty edition gets reader_title_pattern with just the title.
     */
    private void updateTitle() {

        String title = document.getTitleshort();
        String editionTitle = version.getEditionShort();
        String trialSuffix = getString(R.string.trial);

        if (!version.isOwner() && version.isTrialReading()) {
            titleView.setText(getString(R.string.reader_title_trial_pattern, title, trialSuffix));
        } else if (!TextUtils.isEmpty(editionTitle)) {
            titleView.setText(getString(R.string.reader_title_edition_pattern, title, editionTitle));
        } else {
            titleView.setText(getString(R.string.reader_title_pattern, title));
        }
    }

    /**
     * Issues stop only when the player is not already stopped. Called on page changes, drawer
     * opening, focus loss, version switches and action modes.
     */
    private void stopAudio() {
        if (audioPlayer.getState().getValue() != AudioPlayer.State.STOP) {
            audioPlayer.stop();
        }
    }

    /**
     * Logs only when needToLogData is true, then always resets it to true, so clearing it skips
     * exactly one call: the onStart after administration returns, or the one after a rotation.
     */
    private void logDocumentOpened(long versionId, boolean isTrial) {

        if (needToLogData) {
            App.getUsageLogger().logDocumentOpened(versionId, isTrial);
        }
        needToLogData = true;
    }

    private void sendInvalidatePage() {
        Intent intent = new Intent(ACTION_INVALIDATE_PAGE);
        LocalBroadcasts.getInstance(this).sendBroadcastSync(intent);
    }

    /**
     * Uses the pager, not the seek bar: index 0 in an adapter of 10 items shows 1 and 10.
     */
    private void updatePageCounter() {

        int page = pager.getCurrentItem() + 1;
        int count = getPageAdapter().getItemCount();

        String message = getString(R.string.reader_pages_pdf_counter_pattern, page, count);
        pagesCounter.setText(message);
    }

    /**
     * Bars show when either app bar flag is set. The seek bar and bookmarks need the paging flag
     * and neither editing nor search mode. Hidden bars put fragments in mode 0 and shown bars in
     * the screen's display mode. Text annotations and the return button hide while editing.
     */
    private void updateControls() {

        boolean showBars = uiState.isSet(UI_STATE_APP_BAR) || uiState.isSet(UI_STATE_FORCED_APP_BAR);
        boolean showSeekbar = uiState.isSet(UI_STATE_PAGING) && !modeController.isEditing() &&
            !searchController.isSearchMode();

        seekBarLayout.setVisibility(showSeekbar ? View.VISIBLE : View.GONE);
        bookmarkManager.setVisible(showSeekbar);

        ActionBar actionBar = requireActionBar();
        if (showBars) {
            actionBar.show();
            setFragmentsMode(DisplayMetricsUtil.getDisplayMode(this));
        } else {
            actionBar.hide();
            setFragmentsMode(0);
        }

        if (getCurrentFragment() != null) {
            boolean showTextAnnotations = !modeController.isEditing();
            getCurrentFragment().getTextAnnotationsView().setVisibility(showTextAnnotations ? View.VISIBLE : View.GONE);
        }

        positionSaver.setButtonVisible(!modeController.isEditing());
    }

    /**
     * Update the seek bar and the page markers for the selected page.
     */
    private void showPageUi(int documentPage) {
        // Receives the pager position, from onPageSelected or from setCurrentPage for page 0.
        pagesSeekBar.setProgress(documentPage);

        searchController.onPageChanged();

        // Stores position plus one, the 1-based form that openVersionAtLastPage later hands back
        // to loadVersion.
        App.getDataManager().setLastPage(getVersion().getVersionId(), documentPage + 1);

        // Deselect annotation
        sendDeselectAnnotation();

        // The new and deleted icons appear only for owners of the two listed document types. For
        // owners the pager index equals the document page, so the position is looked up in the
        // lists directly.
        final boolean showModifiedIcons;
        switch (getVersion().getDocumentType()) {
            case 1:
            case 4:
                showModifiedIcons = getVersion().isOwner();
                break;
            default:
                showModifiedIcons = false;
                break;
        }

        if (showModifiedIcons) {
            boolean isPageNew = newPages.contains(documentPage);
            boolean isPageDeleted = deletedPages.contains(documentPage);

            deletedPageIcon.setVisibility(isPageDeleted ? View.VISIBLE : View.GONE);
            newPageIcon.setVisibility(isPageNew ? View.VISIBLE : View.GONE);
        } else {
            deletedPageIcon.setVisibility(View.GONE);
            newPageIcon.setVisibility(View.GONE);
        }

        // Leaving a page ends any annotation editing that was started on it.
        if (modeController.isEditing()) {
            modeController.stopEditing();
        }
    }

    /** While the version is read as a trial, sends the action's notice and returns true. */
    public boolean sendTrialNotice(String action) {
        if (getVersion().isOwner() || !getVersion().isTrialReading()) {
            return false;
        }
        LocalBroadcasts.getInstance(this).sendBroadcast(new Intent(action));
        return true;
    }

    private void showPurchaseDialog() {

        PurchaseVersionFragment.newInstance(getVersion().getVersionId())
            .show(getSupportFragmentManager(), PurchaseVersionFragment.TAG);
    }

    /*
     * Maps a document page to the pager index; returns -1 when the page is not available.
     */
    private int resolvePageIndex(Version version, int documentPage) {
        // Owners get the page unchanged; for example, document page 11 is index 11. Trial readers
        // get the data manager's index, and a negative value also broadcasts
        // ACTION_PAGE_UNSUPPORTED so unsupportedReceiver shows a notice. Other versions get -1
        // without a notice.
        if (version.isOwner()) {
            return documentPage;
        } else if (version.isTrialReading()) {
            int mappedPage = App.getDataManager().getTrialPageIndex(version.getVersionId(), documentPage);
            if (mappedPage < 0) {
                Intent intent = new Intent(ACTION_PAGE_UNSUPPORTED);
                LocalBroadcasts.getInstance(this).sendBroadcast(intent);
            }

            return mappedPage;
        }

        return -1;
    }

    /**
     * Change page to requested.
     */
    private void setCurrentPage(int localPage) {

        // Jumps without animation. The seek bar is set as well, because this path also serves
        // jumps that did not start from it.
        pager.setCurrentItem(localPage, false);

        pagesSeekBar.setProgress(localPage);

        // ViewPager2 reports no selection when the item is already current, and a freshly filled
        // pager sits at 0. So page 0 runs showPageUi directly, while other indices get it through
        // onPageSelected.
        if (localPage == 0) {
            showPageUi(localPage);
        }
    }

    private void openSearch() {
        searchController.show(getSupportFragmentManager(), true, null);
    }

    /**
     * The stored last page is 1-based, matching loadVersion's page argument.
     */
    private void openVersionAtLastPage(final Version newVersion) {

        int newPage = App.getDataManager().getLastPage(newVersion.getVersionId());
        loadVersion(newVersion, newPage);
    }

    /**
     * newPage is 1-based, so loadVersion(v, 1) opens pager index 0. Document, version and version
     * info are replaced first because setCurrentPage, updateTitle and the buttons read them.
     */
    private void loadVersion(final Version version, int newPage) {
        document = App.getDataManager().getDocument(version.getDocumentId());
        this.version = version;
        versionInfo = App.getDataManager().getVersionInfo(version.getVersionId());
        Asserts.checkNotNull(versionInfo);

        // Contents are only available when the version has a table of contents
        boolean hasShortcuts = versionInfo != null && versionInfo.getTocElements().length > 0;

        // Owners get all pages in the adapter and a seek range of 0 to count-1, so 120 pages give
        // a maximum of 119, and the buy button is hidden. Trial readers get the trial page count
        // and list, and the buy button shows only for shop documents.
        if (this.version.isOwner()) {
            trialPages = null;
            deletedPages = App.getDataManager().getDeletedPages(this.version.getVersionId());
            newPages = App.getDataManager().getNewPages(this.version.getVersionId());

            pageAdapter.setPages(this.version.getVersionId(),
                this.version.getPageCount());
            pagesSeekBar.setMax(version.getPageCount() - 1);
            if (buyButton != null) {
                buyButton.setVisibility(View.GONE);
            }
        } else if (this.version.isTrialReading()) {
            trialPages = App.getDataManager().getTrialPages(version.getVersionId());
            pageAdapter.setTrialPages(version.getVersionId(),
                this.version.getTrialPageCount(),
                getTrialPages());
            pagesSeekBar.setMax(version.getTrialPageCount() - 1);
            if (buyButton != null) {
                buyButton.setVisibility(document.isShop() ? View.VISIBLE : View.GONE);
            }
        }

        // Runs after the adapter has its pages, so the target index exists when the pager moves.
        setCurrentPage(newPage - 1);

        updateTitle();

        // Show buttons that should be visible now
        contentsButton.setVisibility(hasShortcuts ? View.VISIBLE : View.GONE);
        annotationsModeButton.setVisibility(View.VISIBLE);
        annotationsToggle.setVisibility(View.VISIBLE);
        bookmarkManager.setVersionId(version.getVersionId());
        updatePageCounter();

        sharePageButton.setVisibility(View.VISIBLE);

        // Hands the version to the base activity once the screen is set up for it.
        openVersion(version);
    }

    /**
     * Must run before bindViews, which looks up the drawer items inside the sliding menu that this
     * attaches to the window.
     */
    private void setupSlidingMenu() {

        int slidingMenuMode = getResources().getInteger(R.integer.sliding_menu_mode_on_reader_screen);
        slidingMenu = new SlidingMenu(this);

        slidingMenu.setMode(slidingMenuMode);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.layout_reader_activity_drawer_left);
        // The right drawer is attached only when the mode is LEFT_RIGHT. Otherwise its items are
        // absent and setupListeners skips their null views.
        if (slidingMenuMode == SlidingMenu.LEFT_RIGHT) {
            slidingMenu.setSecondaryMenu(R.layout.layout_reader_activity_drawer_right);
        }

        // Opening either drawer stops audio playback.
        slidingMenu.setOnOpenedListener(this::stopAudio);
    }

    /**
     * Action bar controls come from the custom bar view set in setupActionBar, drawer items from
     * the sliding menu, and everything else from the content layout.
     */
    private void bindViews() {
        contentView = findViewById(android.R.id.content);

        // A contents dialog already held by the fragment manager under its tag is reused;
        // setupListeners creates a new one only when none is found.
        contentsFragment =
            (ContentsFragment) getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getSimpleName());

        // ActionBar's contents
        ActionBar actionBar = requireActionBar();
        View actionBarView = actionBar.getCustomView();

        titleView = actionBarView.findViewById(R.id.actionbar_reader_title);
        backButton = actionBarView.findViewById(R.id.actionbar_reader_back);
        searchButton = actionBarView.findViewById(R.id.actionbar_reader_search);
        contentsButton = actionBarView.findViewById(R.id.actionbar_reader_contents);
        adminButton = actionBarView.findViewById(R.id.actionbar_reader_admin);
        buyButton = actionBarView.findViewById(R.id.actionbar_reader_buy);
        rightDrawerButton = actionBarView.findViewById(R.id.actionbar_reader_right_drawer);
        annotationsToggle = actionBarView.findViewById(R.id.actionbar_reader_graphic_annotations_enabled);
        annotationsModeButton = actionBarView.findViewById(R.id.actionbar_reader_graphic_annotations_mode);
        audioButton = actionBarView.findViewById(R.id.actionbar_reader_audio);
        // End of ActionBar's contents

        pager = findViewById(R.id.activity_reader_pager);

        rightDrawerSearchItem = slidingMenu.findViewById(R.id.reader_activity_right_drawer_search);
        rightDrawerAnnotationsItem = slidingMenu.findViewById(R.id.reader_activity_right_drawer_annotations);
        rightDrawerBookmarksItem = slidingMenu.findViewById(R.id.reader_activity_right_drawer_bookmarks);

        pageLabel = findViewById(R.id.reader_page_label);
        pagesCounter = findViewById(R.id.reader_pages_counter);
        pagesSeekBar = findViewById(R.id.reader_pages_seekbar);

        seekBarLayout = findViewById(R.id.activity_reader_layout_seekbar);
        leftDrawerLayout = findViewById(R.id.reader_activity_left_drawer_layout);

        newPageIcon = findViewById(R.id.reader_page_is_new);
        deletedPageIcon = findViewById(R.id.reader_page_deleted);

        sharePageButton = findViewById(R.id.reader_share_page);
    }

    // Actions
    public static void startReaderForSearchResult(SearchResult result, Context context) {
        // Passes the result's document page as the page extra and parcels the result, so onCreate
        // can show it in the search controller after loading.
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, result.getVersionId());
        intent.putExtra(EXTRA_PAGE_NUMBER, result.getPageNumber());
        intent.putExtra(EXTRA_SEARCH_RESULT, SearchResultParcel.wrap(result));
        context.startActivity(intent);
    }

    /**
     * pageNumber is a 1-based document page; onCreate maps it through resolvePageIndex.
     */
    public static void startReaderAtPage(long versionId, int pageNumber, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_VERSION_ID, versionId);
        intent.putExtra(EXTRA_PAGE_NUMBER, pageNumber);
        context.startActivity(intent);
    }

    /**
     * Without a page extra, onCreate opens at the version's last seen page.
     */
    public static void startReader(long versionId, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(ReaderActivity.EXTRA_VERSION_ID, versionId);
        context.startActivity(intent);
    }

    /**
     * Lists the three notices that unsupportedReceiver turns into dialogs; it is registered in
     * onResume and removed in onPause.
     */
    private IntentFilter createUnsupportedFilter() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ANNOTATIONS_UNSUPPORTED);
        filter.addAction(ACTION_BOOKMARKS_UNSUPPORTED);
        filter.addAction(ACTION_PAGE_UNSUPPORTED);

        return filter;
    }

    /**
     * Attach and detach keep the list in step, so loops over getPdfFragments reach only attached
     * fragments.
     */
    @Override
    public void onFragmentAttached(PDFFragment fragment) {

        pdfFragments.add(fragment);
    }

    @Override
    public void onFragmentDetached(PDFFragment fragment) {

        pdfFragments.remove(fragment);
    }

    @Override
    public SearchController getSearchController() {

        return searchController;
    }

    private void openUrl(String stringUrl) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            android.util.Log.e(TAG, "Can't open the link: " + intent.getData());

            // Retry with an explicit http scheme
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + stringUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                android.util.Log.e(TAG, "Can't open the link: " + intent.getData());
            }
        }
    }

    /**
     * Listeners
     */

    private void setupListeners() {
        // Creates the contents dialog only when bindViews found none in the fragment manager.
        if (contentsFragment == null) {
            contentsFragment = new ContentsFragment();
        }

        // Controllers are built here, before onCreate loads a version, because loadVersion feeds
        // pageAdapter, bookmarkManager and searchController.
        pageAdapter = new PageAdapter(this);
        bookmarkManager = new BookmarkManager(this);
        bookmarkManager.setEnabled(false);

        positionSaver = new ReturnButtonController(this);

        searchController = new SearchController(this);

        audioPlayer = new DocumentAudioPlayer(App.getDataManager());

        pager.setAdapter(pageAdapter);
        // Keeps one neighbouring page on each side of the current one built and attached.
        pager.setOffscreenPageLimit(1);
        pager.registerOnPageChangeCallback(pageChangeListener);

        //version change
        bookmarkManager.setVersionChangeListener(versionChangeListener);
        positionSaver.setListener(positionListener);
        searchController.setListener(searchResultListener);

        pagesSeekBar.setOnSeekBarChangeListener(pagesSeekBarListener);

        backButton.setOnClickListener(backListener);
        contentsButton.setOnClickListener(contentsListener);
        // Buttons the bar layout may lack are null-checked; the right drawer items are null when
        // that drawer was not attached.
        if (buyButton != null) {
            buyButton.setOnClickListener(buyListener);
        }
        if (rightDrawerButton != null) {
            rightDrawerButton.setOnClickListener(drawerListener);
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(searchListener);
        }
        if (adminButton != null) {
            adminButton.setOnClickListener(adminListener);
        }
        if (rightDrawerSearchItem != null) {
            rightDrawerSearchItem.setOnClickListener(rightDrawerItemListener);
        }
        if (rightDrawerAnnotationsItem != null) {
            rightDrawerAnnotationsItem.setOnClickListener(rightDrawerItemListener);
        }
        if (rightDrawerBookmarksItem != null) {
            rightDrawerBookmarksItem.setOnClickListener(rightDrawerItemListener);
        }

        annotationsModeButton.setOnClickListener(annotationsModeListener);
        annotationsToggle.setOnClickListener(annotationsToggleListener);

        audioButton.setOnClickListener(audioClickListener);
        // Read mode opens at the current document page, not at the pager index.
        requireActionBar().getCustomView().findViewById(R.id.actionbar_reader_read_mode)
            .setOnClickListener(v -> ReadModeActivity.start(this, getVersion().getVersionId(), getCurrentDocumentPage()));

        // The observer is tied to this activity's lifecycle, so the audio icon follows player
        // state only while the activity is alive.
        audioPlayer.getState().observe(this, audioStateObserver);

        sharePageButton.setOnClickListener(shareListener);
    }

    private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {

        // Any scroll clears the text selection on the current page, unless its fragment is locked.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            PDFFragment currentFragment = getCurrentFragment();

            if (currentFragment != null
                && currentFragment.getPdfView() != null
                && !currentFragment.isLocked()) {
                currentFragment.getPdfView().clearSelection();
            }
        }

        // A settled page change stops audio, then refreshes the seek bar, the markers, the stored
        // last page and the editing state.
        @Override
        public void onPageSelected(int position) {
            stopAudio();
            showPageUi(position);
        }
    };

    /**
     * While a fragment holds its input lock, swiping the pager is disabled.
     */
    private final StateObserver<Boolean> userInputLockObserver = this::setPagerInputEnabled;

    /**
     * Trial readers get a notice instead, and nothing happens without a current page that has an
     * annotation controller. Otherwise annotations are enabled, the toggle is selected, editing
     * starts, and the account dialog may follow.
     */
    private void enableAnnotationMode(View v) {
        if (sendTrialNotice(ACTION_ANNOTATIONS_UNSUPPORTED)) {
            return;
        }
        PDFFragment currentFragment = getCurrentFragment();
        if (currentFragment == null || currentFragment.getAnnotationController() == null) {
            return;
        }

        modeController.setEnabled(true);
        annotationsToggle.setSelected(true);
        modeController.startEditing(null);

        showAccountDialogIfNeeded();
    }

    /**
     * True only when no account name is stored and the dialog is still enabled on the device; the
     * dialog's checkbox turns that setting off.
     */
    public boolean shouldShowAccountDialog() {
        return TextUtils.isEmpty(App.getAccountStore().getAccountName()) && DeviceUtils.isAccountDialogEnabled();
    }

    private final View.OnClickListener annotationsModeListener = this::enableAnnotationMode;

    private void setPagerInputEnabled(Boolean userInputLocked) {

        pager.setUserInputEnabled(!userInputLocked);
    }

    private final AnnotationModeController.Listener modeChangeListener = this::onAnnotationModeChanged;

    /**
     * While annotation mode is on, the current page's annotation controller stops handling
     * navigation. Controls are refreshed in both cases.
     */
    private void onAnnotationModeChanged(boolean enabled) {

        PDFFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment.getAnnotationController() != null) {
            currentFragment.getAnnotationController().setNavigationEnabled(!enabled);
        }

        updateControls();
    }

    private final View.OnClickListener audioClickListener = this::onAudioClick;

    /**
     * Toggles between playing and paused. A stopped or unknown state leaves the player as it is,
     * and the button is hidden in that case anyway.
     */
    private void onAudioClick(View view) {

        AudioPlayer.State state = audioPlayer.getState().getValue();
        if (state == null) {
            return;
        }

        switch (state) {
            case PLAY:
                audioPlayer.pause();
                break;
            case PAUSE:
                audioPlayer.resume();
                break;
            default:
                break;
        }
    }

    private final StateObserver<AudioPlayer.State> audioStateObserver = this::updateAudioIcon;

    /**
     * A stopped or null state hides the button. Playing shows it activated, and paused shows it
     * not activated.
     */
    private void updateAudioIcon(AudioPlayer.State state) {

        if (state == null) {
            audioButton.setVisibility(View.GONE);
            return;
        }

        switch (state) {
            case STOP:
                audioButton.setVisibility(View.GONE);
                break;
            case PLAY:
                audioButton.setActivated(true);
                audioButton.setVisibility(View.VISIBLE);
                break;
            case PAUSE:
                audioButton.setActivated(false);
                audioButton.setVisibility(View.VISIBLE);
                break;
        }

        audioButton.postInvalidate();
    }

    /**
     * Flips the annotation visibility setting and mirrors it in the toggle's selected state; it
     * does not start editing.
     */
    private void toggleAnnotations(View v) {

        boolean shouldEnableAnnotationsMode = !modeController.isEnabled();

        annotationsToggle.setSelected(shouldEnableAnnotationsMode);
        modeController.setEnabled(shouldEnableAnnotationsMode);
    }

    private final View.OnClickListener annotationsToggleListener = this::toggleAnnotations;

    /**
     * The log flag is cleared first so that the onStart after returning does not count a new
     * opening. The back page is the pager index, compared with the result page in
     * onActivityResult.
     */
    private void openAdministration(View view) {

        // Don't log the document as opened again when returning from administration
        needToLogData = false;
        AdministrationActivity.start(this, getVersion(), ADMINISTRATION_REQUEST_CODE, getCurrentDocumentPage(),
            pager.getCurrentItem());

        resetFragments();

        // Save current page as back-page for administration
        administrationBackPage = pager.getCurrentItem();
    }

    private final View.OnClickListener adminListener = this::openAdministration;

    private void openPurchase(View v) {
        showPurchaseDialog();
    }

    private final View.OnClickListener buyListener = this::openPurchase;

    private void openSearchClick(View v) {
        openSearch();
    }

    private final View.OnClickListener searchListener = this::openSearchClick;

    /**
     * Shows the contents dialog only if no fragment with its tag is present, so repeated taps do
     * not stack dialogs.
     */
    private void openContents(View view) {

        String tag = ContentsFragment.class.getSimpleName();

        if (null == getSupportFragmentManager().findFragmentByTag(tag)) {
            contentsFragment.show(getSupportFragmentManager(), tag);
        }
    }

    private final View.OnClickListener contentsListener = this::openContents;

    /**
     * CLEAR_TOP returns to a library screen already in the task and closes the screens above it,
     * instead of stacking a new one.
     */
    private void openLibrary(View v) {
        // Return to library activity
        Intent intent = new Intent(this, LibraryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private final View.OnClickListener backListener = this::openLibrary;

    /**
     * Closes the right drawer if it is showing, otherwise opens it.
     */
    private void toggleDrawer(View view) {

        if (slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else {
            slidingMenu.showSecondaryMenu();
        }
    }

    private final View.OnClickListener drawerListener = this::toggleDrawer;

    private final View.OnClickListener rightDrawerItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the drawer first, then opens the chosen screen. The annotation and bookmark
            // lists record the back page and reset fragments, as the admin button does.
            slidingMenu.showContent();

            int viewId = v.getId();
            if (viewId == R.id.reader_activity_right_drawer_search) {
                openSearch();
                // open search
            } else if (viewId == R.id.reader_activity_right_drawer_annotations) {
                // Save current page as back-page for administration
                saveAdministrationBackPage();
                // open annotations list
                AdministrationSimpleActivity.start(ReaderActivity.this,
                    getVersion().getVersionId(),
                    1,
                    ADMINISTRATION_REQUEST_CODE);
                resetFragments();
            } else if (viewId == R.id.reader_activity_right_drawer_bookmarks) {
                // Save current page as back-page for administration
                saveAdministrationBackPage();
                // open bookmarks list
                AdministrationSimpleActivity.start(ReaderActivity.this,
                    getVersion().getVersionId(),
                    2,
                    ADMINISTRATION_REQUEST_CODE);
                resetFragments();
            }
        }

        private void saveAdministrationBackPage() {
            administrationBackPage = pager.getCurrentItem();
        }
    };

    private final View.OnClickListener shareListener = this::openShare;

    /**
     * Shares the current document page rather than the pager index.
     */
    private void openShare(View v) {

        PageShareDialog.show(getVersion().getVersionId(), getCurrentDocumentPage(),
            getSupportFragmentManager());
    }

    /**
     * Does nothing for the same version. Otherwise it pushes the current spot as a back entry,
     * resets search, opens the new version at its last page, stops editing and logs the opening.
     */
    private final BookmarkManager.VersionChangeListener versionChangeListener = (final Version newVersion) -> {

        if (newVersion.getVersionId() != getVersion().getVersionId()) {
            stopAudio();
            int currentPage = pager.getCurrentItem();

            // Back entries are 1-based: index 4 is pushed as 5 and comes back through onBackEntry
            // as index 4.
            positionSaver.pushEntry(getVersion().getVersionId(), currentPage + 1);
            searchController.reset();

            // Collapses the seek bar range before openVersionAtLastPage sets the maximum for the new
            // page count.
            pagesSeekBar.setMax(0);

            openVersionAtLastPage(newVersion);
            modeController.stopEditing();
            logDocumentOpened(newVersion.getVersionId(),
                newVersion.isTrialReading() && !newVersion.isOwner());
        }
    };

    private final SearchController.Listener searchResultListener = new SearchController.Listener() {

        // Result pages are 1-based document pages, so 1 is subtracted before mapping. A result in
        // another version opens that version only if the page maps; otherwise the reader stays
        // where it is.
        @Override
        public void onResultSelected(SearchResult data) {

            saveSearchBack();

            if (getVersion().getVersionId() != data.getVersionId()) {
                Version version = App.getDataManager().getVersion(data.getVersionId());
                int pageNumber = resolvePageIndex(version, data.getPageNumber() - 1);
                if (pageNumber >= 0) {
                    loadVersion(version, pageNumber + 1);
                }
            } else {

                int page = resolvePageIndex(getVersion(), data.getPageNumber() - 1);

                // On the result page already, no page change would fire, so the page is only
                // invalidated and redrawn; a -1 mapping never equals a pager index.
                if (pager.getCurrentItem() == page) {
                    sendInvalidatePage();
                } else if (page >= 0) {
                    setCurrentPage(page);
                }
            }

        }

        // Refreshes controls and redraws the page so that highlights follow the search mode.
        @Override
        public void onModeChanged(boolean started) {

            updateControls();
            sendInvalidatePage();
        }

        // Pushes the origin saved at the first result as a back entry only if the reader ended
        // somewhere else, then clears the origin.
        @Override
        public void onClosed() {

            if (searchBackPosition != -1) {
                if (getVersion().getVersionId() != searchBackVersionId
                    || pager.getCurrentItem() != searchBackPosition) {
                    positionSaver.pushEntry(searchBackVersionId, searchBackPosition + 1);
                }

                searchBackPosition = -1;
            }

            searchBackVersionId = -1;
        }

        // Records the origin only before search mode starts, so later results in the same session
        // keep the first origin.
        private void saveSearchBack() {

            if (!searchController.isSearchMode()) {
                searchBackVersionId = getVersion().getVersionId();
                searchBackPosition = pager.getCurrentItem();
            }
        }

    };

    private final ReturnButtonController.BackEntryListener positionListener = new ReturnButtonController.BackEntryListener() {
        // Entries carry 1-based pages. For the same version the pager just moves. For another
        // version, audio stops, search resets, and the page is passed to loadVersion as it is,
        // because loadVersion subtracts one itself.
        @Override
        public void onBackEntry(long versionId, int pageNumber) {

            final long currentVersionId = getVersion().getVersionId();

            if (currentVersionId == versionId) {
                setCurrentPage(pageNumber - 1);
            } else {
                stopAudio();
                pagesSeekBar.setMax(0);

                Version newVersion = App.getDataManager().getVersion(versionId);

                searchController.reset();

                loadVersion(newVersion, pageNumber);
                logDocumentOpened(newVersion.getVersionId(),
                    newVersion.isTrialReading() && !newVersion.isOwner());

                updateControls();
            }
        }
    };

    public void showAccountDialogIfNeeded() {
        if (shouldShowAccountDialog()) {
            showAccountDialog(null);
        }
    }

    /**
     * The shown fragment becomes current, and the label changes only when page data exists. The
     * lock observer is removed before being added again, so it is never registered twice on one
     * fragment.
     */
    @Override
    public void onPageShown(final PDFFragment fragment, PageData pageData) {
        currentFragment = fragment;

        if (pageData != null && !TextUtils.isEmpty(pageData.getLabel())) {
            pageLabel.setText(getString(R.string.reader_print_page_pattern, pageData.getLabel()));
            pageLabel.setVisibility(View.VISIBLE);
        } else if (pageData != null) {
            pageLabel.setText(null);
            pageLabel.setVisibility(View.GONE);
        }

        fragment.onShown();

        fragment.getUserInputLock().removeObserver(userInputLockObserver);
        fragment.getUserInputLock().observe(this, userInputLockObserver);
    }

    /**
     * Clears whichever fragment is current, whatever the argument, and stops observing its input
     * lock.
     */
    @Override
    public void onPageHidden(PDFFragment fragment) {

        if (currentFragment != null) {
            currentFragment.getUserInputLock().removeObserver(userInputLockObserver);
            currentFragment = null;
        }
    }

    /**
     * Set by onPageShown and cleared by onPageHidden; it is null between the two, so code reading
     * it checks for null.
     */
    private PDFFragment currentFragment = null;

    /**
     * Same label rule as onPageShown: a null pageData leaves the label as it was.
     */
    @Override
    public void onPageDataLoaded(PageData pageData) {
        if (pageData != null && !TextUtils.isEmpty(pageData.getLabel())) {
            pageLabel.setText(getString(R.string.reader_print_page_pattern, pageData.getLabel()));
            pageLabel.setVisibility(View.VISIBLE);
        } else if (pageData != null) {
            pageLabel.setText(null);
            pageLabel.setVisibility(View.GONE);
        }
    }

    //UI flag states
    public void setUiFlags(boolean set, int... list) {

        // Sets or clears every listed flag, then refreshes controls once. For example,
        // setUiFlags(true, UI_STATE_FORCED_APP_BAR) keeps the bars up even after a tap clears the
        // normal app bar flag.
        for (int flag : list) {
            uiState.setFlag(flag, set);
        }
        updateControls();
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        requireActionBar().setCustomView(R.layout.view_actionbar_reader);
        // The bar is as high as the rows that its buttons wrap into on a narrow screen.
        ((View) requireActionBar().getCustomView().getParent()).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onTocElementSelected(JsonTOCElement element) {
        // Contents destinations are 1-based: pageDst 12 is document page 11, which an owner sees
        // at pager index 11.
        int documentPage = element.getPageDst() - 1;
        int mappedPage = resolvePageIndex(getVersion(), documentPage);
        if (mappedPage >= 0) {

            int initialPage = pager.getCurrentItem();
            setCurrentPage(mappedPage);
            // Only a real move leaves a back entry, and the old index is stored 1-based.
            if (initialPage != mappedPage) {
                positionSaver.pushEntry(getVersion().getVersionId(), initialPage + 1);
            }
        }
    }

    @Override
    protected boolean isSyncingAnnotations() {
        return true;
    }

    @Override
    protected boolean shouldReleaseOnPause() {
        return true;
    }

    /**
     * A checked "don't show" box disables the dialog, and unchecking it enables the dialog again.
     */
    private static void setAccountDialogHidden(final CompoundButton buttonView, boolean isChecked) {

        DeviceUtils.setAccountDialogEnabled(!isChecked);
    }

    public void showAccountDialog(final DialogInterface.OnDismissListener listener) {

        new AlertDialogBuilder(this).setMessage(R.string.reader_dialog_account_message)
            .setCheckboxText(R.string.reader_dialog_account_dontshow)
            .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
            .setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {setAccountDialogHidden(buttonView, isChecked);})
            .setOnDismissListener(listener)
            .build()
            .show();
    }

    public List<Integer> getTrialPages() {
        return trialPages;
    }

    public UiState getUiState() {
        return uiState;
    }

    /**
     * Owners get the same number back. Trial readers get the entry from the trial page list, so a
     * list of [0, 3, 7] maps index 2 to document page 7. Other versions get -1.
     */
    public int toDocumentPage(int localPage) {

        if (getVersion().isOwner()) {
            return localPage;
        } else if (getVersion().isTrialReading()) {
            return getTrialPages().get(localPage);
        }

        return -1;
    }

    /**
     * Reads the seek bar rather than the pager, so during a drag it previews the thumb's page.
     * Progress 4 with maximum 119 shows 5 and 120, plus that page's print label.
     */
    public void updateProgressLabels() {
        int currentPage = pagesSeekBar.getProgress();

        int pagesCount = pagesSeekBar.getMax();

        String message = getString(R.string.reader_pages_pdf_counter_pattern,
            currentPage + 1, pagesCount + 1);

        pagesCounter.setText(message);

        String pageLabelText = App.getDataManager().getPageLabel(getVersion().getVersionId(), toDocumentPage(currentPage));
        if (!TextUtils.isEmpty(pageLabelText)) {
            pageLabel.setText(getString(R.string.reader_print_page_pattern, pageLabelText));
            pageLabel.setVisibility(View.VISIBLE);
        } else {
            pageLabel.setText(null);
            pageLabel.setVisibility(View.GONE);
        }
    }

    private final SeekBar.OnSeekBarChangeListener pagesSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // The pager moves only when the drag ends; while dragging, only the labels change.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Navigate
            setCurrentPage(seekBar.getProgress());
            updatePageCounter();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            updateProgressLabels();
        }
    };

    @Override
    public void onTap() {
        // Taps are ignored while a drawer is open, annotations are being edited, or audio is
        // playing.
        if (slidingMenu.isMenuShowing()
            || slidingMenu.isSecondaryMenuShowing()
            || modeController.isEditing()
            || audioPlayer.getState().getValue() == AudioPlayer.State.PLAY) {
            return;
        }

        boolean actionBarVisible = uiState.isSet(UI_STATE_APP_BAR);
        boolean pagingUiVisible = uiState.isSet(UI_STATE_PAGING);

        // Each flag flips on its own; since both start set, they toggle together unless setUiFlags
        // has split them. The forced flag is untouched, so bars it holds stay shown.
        uiState.setFlag(UI_STATE_APP_BAR, !actionBarVisible);
        uiState.setFlag(UI_STATE_PAGING, !pagingUiVisible);
        updateControls();
    }

    @Override
    public int getCurrentDocumentPage() {
        return toDocumentPage(pager.getCurrentItem());
    }

    @Override
    public SearchCallback getSearchCallback() {
        // The page argument is not used; search opens with the given scope and text.
        return (page, inVersion, text) -> searchController.show(getSupportFragmentManager(), inVersion, text);
    }

    @Override
    public ReaderCallbacks getReaderCallbacks() {
        // Created on the first request and reused afterwards, holding the version id that was
        // current at that moment.
        if (readerCallbacks == null) {
            readerCallbacks = new ReaderCallbacks(this, this, getVersion().getVersionId());
        }
        return readerCallbacks;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Keyboard state from the previous layout pass, so the broadcast is sent only when the
        // keyboard changes from hidden to visible.
        private boolean keyboardVisible;

        @Override
        public void onGlobalLayout() {
            final Rect hitRect = new Rect();

            contentView.getWindowVisibleDisplayFrame(hitRect);

            final int screenHeight  = contentView.getRootView().getHeight();

            // The keyboard counts as visible when more than 15% of the root height lies below the
            // visible frame: a 2000-pixel root with a frame bottom of 1200 gives 800, which
            // exceeds 300.
            int heightDiff = screenHeight - hitRect.bottom;

            boolean nowVisible = heightDiff > screenHeight * 0.15;

            if (nowVisible && !keyboardVisible) {
                LocalBroadcasts.getInstance(ReaderActivity.this).sendBroadcast(new Intent(ACTION_ON_GLOBAL_LAYOUT));
            }

            keyboardVisible = nowVisible;
        }
    };

    @Override
    public void onLinkClicked(LinkInfo linkInfo) {

        // A link without a URL is an internal jump, and its destination goes straight to
        // resolvePageIndex as a document page; only a real move leaves a back entry.
        if (linkInfo.getUrl() == null) {
            int mappedPageNumber = resolvePageIndex(getVersion(), linkInfo.getDst());
            if (mappedPageNumber >= 0) {

                int initialPage = pager.getCurrentItem();
                setCurrentPage(mappedPageNumber);
                if (initialPage != mappedPageNumber) {
                    positionSaver.pushEntry(getVersion().getVersionId(), initialPage + 1);
                }
            }
        } else if (LinkInfo.isMediaUrl(linkInfo)) {
            long mediaId = LinkInfo.requireMediaId(linkInfo);
            App.getDataManager().loadMedia(mediaId);
            // Audio plays through the reader bar's audio button; the notice is shown all the same.
            audioPlayer.play(getVersion().getVersionId(), mediaId);

            new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_error)
                .setMessage(R.string.embedded_media_disabled_dialog_warning)
                .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                .build()
                .show();
        } else { // Open other URLs
            // External links are logged with a 1-based page, then offered to the scheme handler,
            // then to the app URL handler, and opened in an outside app only if neither accepts
            // them.
            long versionId = getVersion().getVersionId();
            int pageNumber = getCurrentDocumentPage();
            String url = linkInfo.getUrl();

            App.getUsageLogger().logGoToUrl(versionId, pageNumber + 1, url);

            if (UrlSchemeHandler.canHandle(url)) {
                UrlSchemeHandler.handle(url, this);
            } else if (AppUrlHandler.canHandle(url)) {
                AppUrlHandler.handle(url, this);
            } else {
                openUrl(url);
            }
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Any action mode started by the activity stops audio first.
        stopAudio();
        return super.startActionMode(callback);
    }

    // Activity methods

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader);

        // Sets the PDF library's registration fields and initialises it before the pager and its
        // page fragments are created.
        Global.mCompany = "Example Company";
        Global.mEmail = "license@company.example";
        Global.mKey = "RADAEE_LICENSE_KEY";
        Global.Init(this);

        // Order matters: bindViews reads the sliding menu, setupListeners uses the bound views,
        // and the loadVersion calls below need the adapter and the mode controller.
        setupSlidingMenu();
        bindViews();
        setupListeners();
        orientation = getResources().getConfiguration().orientation;

        // Created before any loadVersion, because setCurrentPage can reach showPageUi, which asks
        // it whether editing is active.
        modeController = new AnnotationModeController(this, modeChangeListener);

        if (savedInstanceState != null) {
            // The restore path brings back the version and its 1-based pager page first, then the
            // UI flags and each controller's state.
            long versionId = savedInstanceState.getLong(STATE_VERSION_ID, -1L);
            final Version version = App.getDataManager().getVersion(versionId);
            int newPage = savedInstanceState.getInt(STATE_PAGE_NUMBER);
            loadVersion(version, newPage);

            final int stateFlags = savedInstanceState.getInt(STATE_UI_STATE, 0);
            uiState.setBits(stateFlags);

            positionSaver.restoreState(savedInstanceState);

            bookmarkManager.restoreState(savedInstanceState);
            searchController.restoreState(savedInstanceState);
            modeController.restoreState(savedInstanceState);

            audioPlayer.restoreState(savedInstanceState);

            rightDrawerOpened = savedInstanceState.getBoolean(STATE_RIGHT_DRAWER_OPENED, false);
            searchBackVersionId = savedInstanceState.getLong(STATE_SEARCH_BACK_VERSION_ID, -1);
            searchBackPosition = savedInstanceState.getInt(STATE_SEARCH_BACK_POSITION_INDEX, -1);
            administrationBackPage = savedInstanceState.getInt(STATE_ADMINISTRATION_BACK_PAGE_INDEX, -1);
            needToLogData = savedInstanceState.getBoolean(STATE_NEED_TO_LOG_DATA, true);
            // A changed orientation marks a rotation, so the following onStart skips the opening
            // log.
            if (orientation != savedInstanceState.getInt(STATE_ORIENTATION, orientation)) {
                needToLogData = false;
            }

            annotationsToggle.setSelected(modeController.isEnabled());
        } else {
            // The fresh path accepts only PDF documents and throws for any other format.
            long initialVersionId = getIntent().getLongExtra(EXTRA_VERSION_ID, -1);
            Version version = App.getDataManager().getVersion(initialVersionId);
            Document document = App.getDataManager().getDocument(version.getDocumentId());

            if (document.getFormat() != Document.DocumentFormat.PDF) {
                throw new IllegalArgumentException("wrong document format: " + document.getFormat());
            }

            // Without a page extra, the reader opens at the version's last seen page. The extra is a
            // document page, mapped to the pager like every other jump.
            int startPage = getIntent().getIntExtra(EXTRA_PAGE_NUMBER, version.getLastSeenPage());
            if (getIntent().hasExtra(EXTRA_PAGE_NUMBER)) {
                startPage = resolvePageIndex(version, startPage - 1) + 1;
            }
            loadVersion(version, startPage);
            // The search result is shown only after loadVersion, so the controller works on the
            // loaded version.
            SearchResultParcel searchData = getIntent().getParcelableExtra(EXTRA_SEARCH_RESULT);
            if (searchData != null) {
                SearchResult searchResultData = SearchResultParcel.unwrap(searchData);
                searchController.showResult(searchResultData, false);
            }

            // A fresh start takes the toggle state from the stored annotation settings rather than
            // from the mode controller.
            annotationsToggle.setSelected(AnnotationSettings.getInstance().isAnnotationsEnabled());
        }

        updateControls();

        contentView.getViewTreeObserver()
            .addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDestroy() {
        pager.unregisterOnPageChangeCallback(pageChangeListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The receiver is removed while paused, so notices sent in that time produce no dialog
        // here.
        LocalBroadcasts.getInstance(this).unregisterReceiver(unsupportedReceiver);
        getReaderCallbacks().onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopens the right drawer once if it was open when state was saved.
        if (rightDrawerOpened) {
            slidingMenu.showSecondaryMenu();
            rightDrawerOpened = false;
        }

        LocalBroadcasts.getInstance(this).registerReceiver(unsupportedReceiver, createUnsupportedFilter());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result page that the version cannot show makes resolvePageIndex return -1, and the
        // reader then stays on its page.
        if (requestCode == ADMINISTRATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK && null != data.getExtras()) {
                int resultPage = AdministrationBaseActivity.parseResult(data.getExtras()).getPageIndex();

                int localPageIndex = resolvePageIndex(getVersion(), resultPage);
                if (localPageIndex < 0) {
                    return;
                }

                setCurrentPage(localPageIndex);

                // A back entry is left only if the result moved the reader away from the page it
                // was on when administration opened.
                if (localPageIndex != administrationBackPage) {
                    positionSaver.pushEntry(getVersion().getVersionId(), administrationBackPage + 1);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_ORIENTATION, orientation);
        outState.putBoolean(STATE_NEED_TO_LOG_DATA, needToLogData);
        outState.putLong(STATE_VERSION_ID, getVersion().getVersionId());
        // Stored 1-based, the form loadVersion expects when the state is restored.
        outState.putInt(STATE_PAGE_NUMBER, pager.getCurrentItem() + 1);
        outState.putInt(STATE_UI_STATE, uiState.getBits());

        // Lets the next onResume reopen the right drawer if it was showing.
        outState.putBoolean(STATE_RIGHT_DRAWER_OPENED, slidingMenu.isSecondaryMenuShowing());

        outState.putLong(STATE_SEARCH_BACK_VERSION_ID, searchBackVersionId);
        outState.putInt(STATE_SEARCH_BACK_POSITION_INDEX, searchBackPosition);

        outState.putInt(STATE_ADMINISTRATION_BACK_PAGE_INDEX, administrationBackPage);

        positionSaver.saveState(outState);

        searchController.saveState(outState);
        bookmarkManager.saveState(outState);
        modeController.saveState(outState);
        audioPlayer.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resumes bookmark and back-position handling, refreshes controls, and logs the opening
        // unless needToLogData suppresses it once.
        bookmarkManager.start();
        positionSaver.resume();

        updateControls();

        logDocumentOpened(getVersion().getVersionId(),
            getVersion().isTrialReading() && !getVersion().isOwner());
    }

    @Override
    protected void onStop() {
        bookmarkManager.stop();
        positionSaver.pause();
        // Annotation settings are written out whenever the activity leaves the foreground.
        AnnotationSettings.getInstance().save(this);

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        PDFFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }

        // Losing window focus stops audio.
        if (!hasFocus) {
            stopAudio();
        }

    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first; only a press with no drawer showing leaves the screen.
        if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Packs the UI flags into the bits of one int, so onSaveInstanceState stores them as a single
     * value.
     */
    public static class UiState {

        private int bits = 0;
        UiState() {
            setFlag(UI_STATE_PAGING, true);
            setFlag(UI_STATE_APP_BAR, true);
            setFlag(UI_STATE_FORCED_APP_BAR, false);
        }

        public final boolean isSet(int number) {

            // Flag n is bit 1 << n; with the default bits 3 (paging and app bar set), isSet(2) is
            // false.
            return (bits & (1 << number)) > 0;
        }

        int getBits() {

            return bits;
        }

        /**
         * Replaces all flags at once, as the restore path of onCreate needs.
         */
        void setBits(int setBits) {

            bits = setBits;
        }

        // Setter
        public final void setFlag(int number, boolean flag) {

            // Sets or clears a single bit: setFlag(2, true) on 3 gives 7, and setFlag(0, false) on
            // 7 gives 6.
            bits = flag ?
                bits | (1 << number) :
                bits & ~(1 << number);
        }
    }

    private final BroadcastReceiver unsupportedReceiver = new BroadcastReceiver() {

        private void openPurchaseFromDialog(View v) {

            showPurchaseDialog();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Purchase wording and buttons appear for shop documents, or for a non-archive
            // document of type 3 whose version is in the shop.
            final boolean showCommerceUi = (document.getDocumentType() == 3 && !document.isArchive()
                && getVersion().isShop()) || document.isShop();
            final int message;

            AlertDialogBuilder dialog = new AlertDialogBuilder(ReaderActivity.this);
            dialog.setTitle(R.string.dialog_title_information);

            switch (action) {
                case ACTION_ANNOTATIONS_UNSUPPORTED:
                    message = showCommerceUi ? R.string.reader_buy_dialog_no_annotations :
                        R.string.reader_no_annotations_dialog;
                    break;
                case ACTION_BOOKMARKS_UNSUPPORTED:
                    message = showCommerceUi ? R.string.reader_buy_dialog_no_bookmarks :
                        R.string.reader_no_bookmarks_dialog;
                    break;
                case ACTION_PAGE_UNSUPPORTED:
                    message = showCommerceUi ? R.string.reader_buy_dialog :
                        R.string.reader_pages_missing_dialog;
                    break;
                default:
                    // For an unknown action the dialog has a title but no message.
                    message = -1;
                    break;
            }

            if (message != -1) {
                dialog.setMessage(message);
            }

            // With purchase UI, the action button opens the purchase dialog and the negative
            // button only dismisses; otherwise a single OK button is shown.
            if (showCommerceUi) {
                dialog.setActionButton(R.string.reader_buy_dialog_positive,
                    R.drawable.ic_buy_white,
                    R.drawable.btn_round_orange,
                    (View v) -> openPurchaseFromDialog(v));

                dialog.setNegativeButton(R.string.reader_buy_dialog_negative,
                    R.drawable.ic_done_white,
                    null);
            } else {
                dialog.setPositiveButton(android.R.string.ok, R.drawable.ic_done_white, null);
            }

            dialog.build().show();
        }
    };
}
