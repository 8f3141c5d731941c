/*
 * Shows one panel, annotations or bookmarks, chosen by an integer fragment type from the starting
 * intent. It uses the same sliding menu, custom action bar and back handling as the tabbed
 * administration screen. On a first creation, the matching fragment is placed into
 * android.R.id.content. Each callback looks the fragment up in that container and acts only when
 * it has the expected type, so loaded bookmarks reach only a bookmarks panel and removals reach
 * only an annotations panel.
 */
package de.welralia.lookup.ui.activity.administration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feuertrutz.brandschutzatlas.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.BookmarksFragment;

import java.util.List;

import unnamed.AnnotationItem;
import unnamed.PageRequests;
import unnamed.ReaderCallbacks;
import unnamed.ReaderHost;

public class AdministrationSimpleActivity extends AdministrationBaseActivity implements ReaderHost, ReaderCallbacks.ReaderListener {

    /**
     * Read from EXTRA_FRAGMENT_TYPE in onCreate and 0 when no extras exist; values other than 1
     * and 2 create no fragment and leave the title as laid out.
     */
    private int         fragmentType;
    private SlidingMenu slidingMenu;

    public AdministrationSimpleActivity() {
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
        View customView = requireActionBar().getCustomView();
        TextView titleView = (TextView) customView.findViewById(R.id.actionbar_admin_title);
        // 1 = Anmerkungen, 2 = Lesezeichen
        switch (fragmentType) {
            case 1:
                titleView.setText(R.string.administration_annotations);
                break;
            case 2:
                titleView.setText(R.string.administration_bookmarks);
                break;
        }
        (customView.findViewById(R.id.actionbar_admin_back)).setOnClickListener((View v) -> onBackClicked(v));
    }

    private void onBackClicked(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    private void openPage(int page) {
        handlePageRequest(PageRequests.create(getVersion().getVersionId(), page));
    }

    public static void start(Activity context, long versionId, int fragmentType, int requestCode) {
        Intent intent = new Intent(context, AdministrationSimpleActivity.class);
        // Only the version id and fragment type travel in the intent, so this screen has no page
        // numbers, unlike AdministrationActivity.start.
        putVersionId(versionId, intent).putExtra("EXTRA_FRAGMENT_TYPE", fragmentType);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAnnotationDataLoaded(List<AnnotationItem> annotations, List<Group> groups, List<AnnotationItem> bookmarks) {
        super.onAnnotationDataLoaded(annotations, groups, bookmarks);
        // The fragment is looked up on each call instead of kept in a field, so the call also
        // reaches the instance the fragment manager re-adds after recreation.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof BookmarksFragment) {
            ((BookmarksFragment) fragment).updateBookmarks(bookmarks);
        } else if (fragment instanceof AnnotationsFragment) {
            ((AnnotationsFragment) fragment).updateAnnotations(annotations, groups);
        }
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
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof AnnotationsFragment) {
            ((AnnotationsFragment) fragment).removeAnnotation(annotation);
        }
    }

    @Override
    public AnnotationsFragment getAnnotationsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returns null when the container holds a bookmarks panel or nothing, so callers must
        // handle a null result.
        return fragment instanceof AnnotationsFragment ? (AnnotationsFragment) fragment : null;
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
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            fragmentType = getIntent().getExtras().getInt("EXTRA_FRAGMENT_TYPE");
        }
        // Only on a first creation, because after recreation the fragment manager re-adds the
        // earlier fragment and a second replace would create a fresh instance.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            switch (fragmentType) {
                case 1:
                    fragment = new AnnotationsFragment();
                    break;
                case 2:
                    fragment = new BookmarksFragment();
                    break;
            }
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            }
        }
        // bindActionBarViews needs fragmentType to be read already, since it picks the title from
        // it.
        setupSlidingMenu();
        bindActionBarViews();
    }
}
