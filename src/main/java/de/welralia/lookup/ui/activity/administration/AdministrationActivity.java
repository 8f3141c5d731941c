/*
 * Hosts three switchable panels for one version (page thumbnails, bookmarks and annotations) in a
 * screen with a left sliding menu and a custom action bar holding a back button and a title. The
 * three fragments come from the layout. initFragments hides them all, then shows the one matching
 * the section loaded through DeviceUtils. The radio buttons switch panels and store the new
 * choice. showFragment keeps currentFragment as the visible panel and copies the checked button's
 * label into the title. Annotation data delivered to onAnnotationDataLoaded is pushed into the
 * bookmarks and annotations fragments, and page requests go back through handlePageRequest.
 */
package de.welralia.lookup.ui.activity.administration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.feuertrutz.brandschutzatlas.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Group;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.BookmarksFragment;
import de.welralia.lookup.ui.fragment.ThumbnailsFragment;

import java.util.List;

import unnamed.AnnotationItem;
import unnamed.DeviceUtils;
import unnamed.PageRequests;
import unnamed.ReaderCallbacks;
import unnamed.ReaderHost;

public class AdministrationActivity extends AdministrationBaseActivity implements ReaderCallbacks.ReaderListener, ReaderHost {

    private TextView              backButton;
    private TextView              titleView;
    private RadioGroup            radioGroup;
    private ThumbnailsFragment    thumbnailsFragment;
    private BookmarksFragment     bookmarksFragment;
    private AnnotationsFragment   annotationsFragment;
    private Fragment              currentFragment;
    private SlidingMenu           slidingMenu;
    private int                   currentPageNumber;
    private int                   actualPageNumber;

    private View.OnClickListener backClickListener = (View view) -> onBackClicked(view);

    public AdministrationActivity() {
    }

    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.layout_reader_activity_drawer_left);
    }

    private void bindActionBarViews() {
        // The custom view is the admin action bar that setupActionBar installs, so this lookup
        // needs setupActionBar to have run first; the radio group comes from the activity layout
        // instead.
        View customView = requireActionBar().getCustomView();
        backButton = (TextView) customView.findViewById(R.id.actionbar_admin_back);
        titleView = (TextView) customView.findViewById(R.id.actionbar_admin_title);
        radioGroup = (RadioGroup) findViewById(R.id.administration_radiogroup);

        // The fragments are found by id rather than created here, so each field refers to whatever
        // instance the fragment manager holds for that id.
        thumbnailsFragment = (ThumbnailsFragment) getSupportFragmentManager().findFragmentById(R.id.activity_administration_fragment_thumbnails);
        bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentById(R.id.activity_administration_fragment_bookmarks);
        annotationsFragment = (AnnotationsFragment) getSupportFragmentManager().findFragmentById(R.id.activity_administration_fragment_annotations);
    }

    private void initFragments() {
        backButton.setText(getVersion().getTitleshort());
        backButton.setOnClickListener(backClickListener);
        // Fragmente ausblenden
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // All three are hidden first because showFragment hides only currentFragment, which is
        // still null here; the result is that only the chosen panel stays visible.
        ft.hide(bookmarksFragment);
        ft.hide(annotationsFragment);
        ft.hide(thumbnailsFragment);
        ft.commit();
        // Status mit Auswahl synchronisieren
        Section section = DeviceUtils.loadSection();
        // Each branch checks its radio button before calling showFragment, because showFragment
        // reads the checked button's text for the title; a section matching no branch leaves every
        // panel hidden.
        if (section == Section.OVERVIEW) {
            radioGroup.check(R.id.administration_overview);
            showFragment(thumbnailsFragment);

            // Page numbers are written into the arguments bundle only when the overview is the
            // starting section.
            Bundle args = thumbnailsFragment.getArguments();

            // Both values are -1 when the starting intent lacked the page extras.
            args.putInt("EXTRA_CURRENT_PAGE_NUMBER", currentPageNumber);
            args.putInt("EXTRA_ACTUAL_PAGE_NUMBER", actualPageNumber);
        } else if (section == Section.BOOKMARKS) {
            radioGroup.check(R.id.administration_bookmarks);
            showFragment(bookmarksFragment);
        } else if (section == Section.ANNOTATIONS) {
            radioGroup.check(R.id.administration_annotations);
            showFragment(annotationsFragment);
        }
    }

    private void onBackClicked(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Started for a result, which the back button sets to RESULT_CANCELED; the page numbers travel
     * as ARG_PAGE_NUMBER and ARG_ACTUAL_PAGE_NUMBER and are read back in onCreate.
     */
    public static void start(Activity context, Version version, int requestCode, int currentPageNumber, int actualPageNumber) {
        Intent intent = new Intent(context, AdministrationActivity.class);
        putVersionId(version.getVersionId(), intent).putExtra("ARG_PAGE_NUMBER", currentPageNumber).putExtra("ARG_ACTUAL_PAGE_NUMBER", actualPageNumber);
        context.startActivityForResult(intent, requestCode);
    }

    private void openPage(int page) {
        // Page selection is not handled here; it becomes a request for the current version's id,
        // which the base class processes.
        handlePageRequest(PageRequests.create(getVersion().getVersionId(), page));
    }

    private void showFragment(Fragment fragment) {
        // Reselecting the visible fragment does nothing, so the title is not rewritten either.
        if (fragment != currentFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.show(fragment);
            currentFragment = fragment;
            transaction.commit();

            // The title follows the checked radio button, not the fragment passed in, so every
            // caller must check the matching button first.
            int selectedId = radioGroup.getCheckedRadioButtonId();
            TextView selectedButton = (TextView) radioGroup.findViewById(selectedId);

            titleView.setText(selectedButton.getText());
        }

    }

    @Override
    public void onAnnotationDataLoaded(List<AnnotationItem> annotations, List<Group> groups, List<AnnotationItem> bookmarks) {
        super.onAnnotationDataLoaded(annotations, groups, bookmarks);
        // Bookmarks and annotations arrive from the same load, so both fragments are refreshed
        // together even when hidden; the thumbnails panel takes nothing from it.
        bookmarksFragment.updateBookmarks(bookmarks);
        annotationsFragment.updateAnnotations(annotations, groups);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        requireActionBar().setCustomView(R.layout.view_actionbar_admin);
    }

    @Override
    public void onOpenPage(int pageNumber) {
        openPage(pageNumber);
    }

    @Override
    public void onRemoveAnnotation(AnnotationItem annotation) {
        // Removal goes to the annotations fragment whether or not it is the visible panel.
        annotationsFragment.removeAnnotation(annotation);
    }

    @Override
    public AnnotationsFragment getAnnotationsFragment() {
        return annotationsFragment;
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public View getLeftDrawerLayout() {
        return findViewById(R.id.reader_activity_left_drawer_layout);
    }

    @Override
    public void onBackPressed() {
        // While the menu is showing, back closes it with showContent() and does not leave the
        // activity.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administration);
        setupSlidingMenu();
        // -1 marks a missing extra.
        currentPageNumber = getIntent().getIntExtra("ARG_PAGE_NUMBER", -1);
        actualPageNumber = getIntent().getIntExtra("ARG_ACTUAL_PAGE_NUMBER", -1);
        // The views are bound only after setContentView and the sliding menu setup, and
        // initFragments uses the bound fields, so these calls must stay in this order.
        bindActionBarViews();
        initFragments();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void onRadioButtonClick(View view) {
        Fragment fragment = null;
        Section section = null;
        switch (view.getId()) {
            case R.id.administration_overview:
                fragment = thumbnailsFragment;
                // onOverviewSelected runs on every tap, and onOverviewReshown only when another
                // panel was visible; currentFragment still names the old panel until showFragment
                // below.
                thumbnailsFragment.onOverviewSelected();
                if (currentFragment != thumbnailsFragment) {
                    thumbnailsFragment.onOverviewReshown();
                }
                section = Section.OVERVIEW;
                DeviceUtils.saveSection(section);
                break;
            case R.id.administration_bookmarks:
                fragment = bookmarksFragment;
                section = Section.BOOKMARKS;
                DeviceUtils.saveSection(section);
                break;
            case R.id.administration_annotations:
                fragment = annotationsFragment;
                section = Section.ANNOTATIONS;
                DeviceUtils.saveSection(section);
                break;
        }
        // The section is stored on every tap, even a tap on the panel already shown, which
        // showFragment then ignores.
        showFragment(fragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Fragment fragment = null;
        // The saved value is the checked button's position in the radio group; this switch reads
        // 0, 1 and 2 as thumbnails, bookmarks and annotations, and a missing key falls back to 0.
        switch (savedInstanceState.getInt("STATE_CURRENT_FRAGMENT_INDEX", 0)) {
            case 1:
                fragment = bookmarksFragment;
                break;
            case 2:
                fragment = annotationsFragment;
                break;
            case 0:
                fragment = thumbnailsFragment;
                break;
        }
        if (fragment != null) {
            showFragment(fragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int selectedId = radioGroup.getCheckedRadioButtonId();
        View selectedButton = radioGroup.findViewById(selectedId);
        // indexOfChild counts every child view of the group, so the index matches the switch in
        // onRestoreInstanceState only while the three buttons are the group's first children in
        // that order.
        int currentIndex = radioGroup.indexOfChild(selectedButton);
        outState.putInt("STATE_CURRENT_FRAGMENT_INDEX", currentIndex);
    }

    public enum Section {
        /**
         * value numbers the sections from 1, unlike the 0-based index saved in
         * onSaveInstanceState; fromValue maps back, so 2 gives BOOKMARKS and 7 falls through to
         * OVERVIEW via getDefault.
         */
        OVERVIEW(1), BOOKMARKS(2), ANNOTATIONS(3);

        public final int value;

        Section(int value) {
            this.value = value;
        }

        public static Section fromValue(int value) {
            for (Section section : values()) {
                if (section.value == value) {
                    return section;
                }
            }
            return getDefault();
        }

        public static Section getDefault() {
            return OVERVIEW;
        }
    }
}
