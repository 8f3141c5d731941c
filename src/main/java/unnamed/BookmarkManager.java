/*
 * Adds a bookmark checkbox to the reader's page bar and keeps its checked state in step with the
 * store: update asks AnnotationStore for Bookmark annotations on the current page of versionId.
 * start registers for annotation events and page changes, both of which call update, and stop
 * removes both listeners again, so the two calls must be paired. A tap adds a bookmark to a page
 * that has none and otherwise deletes all of the page's bookmarks, unless a trial notice is sent.
 * The activity must be a ReaderActivity, since the page lookup and the trial check cast it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.ui.activity.ReaderActivity;

import java.util.List;

/**
 * The reader's bookmark bar: sets and removes the bookmark of the shown page of the current
 * version. The bookmarks list (BookmarksFragment) opens them. A bookmark in another version of the
 * document switches the reader to that version.
 */
public class BookmarkManager {
    private final Activity activity;
    private boolean enabled;
    private boolean visible;
    /**
     * Stays -1 until setVersionId is called; while it is negative no page counts as shown and the
     * checkbox stays unchecked.
     */
    private long versionId = -1;
    private VersionChangeListener versionChangeListener;
    /** Checked while the shown page has a bookmark; a tap sets or removes it. Under the page bar. */
    private final CheckBox bookmarkView;
    private final ViewPager2 pager;

    /**
     * Refreshes on any annotation change, whichever version the event names.
     */
    private final AnnotationEvents.Listener bookmarksListener = versionId -> update();

    private final ViewPager2.OnPageChangeCallback pageListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            update();
        }
    };

    public BookmarkManager(Activity activity) {
        this.activity = activity;
        ViewGroup pageBar = activity.findViewById(R.id.activity_reader_layout_seekbar);
        // Inflated without attaching and then added by hand, so the inflated view is the CheckBox
        // itself and not the page bar.
        bookmarkView = (CheckBox) activity.getLayoutInflater().inflate(R.layout.view_bookmark_bar, pageBar, false);
        pageBar.addView(bookmarkView);
        bookmarkView.setOnClickListener(v -> toggleBookmark());
        pager = activity.findViewById(R.id.activity_reader_pager);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        bookmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
        update();
    }

    public void setVersionChangeListener(VersionChangeListener listener) {
        this.versionChangeListener = listener;
    }

    public void start() {
        AnnotationEvents.addListener(bookmarksListener);
        pager.registerOnPageChangeCallback(pageListener);
        update();
    }

    public void stop() {
        AnnotationEvents.removeListener(bookmarksListener);
        pager.unregisterOnPageChangeCallback(pageListener);
    }

    public void saveState(Bundle outState) {
        // The bookmarks are in the store and the bar is read from it again on start.
    }

    public void restoreState(Bundle savedInstanceState) {
        // The bookmarks are in the store and the bar is read from it again on start.
    }

    /** The 0-based document page shown, or -1 when the reader shows none. */
    private int currentPage() {
        // Checked before the activity is asked, so no page is reported while the pager has nothing
        // to show.
        return versionId < 0 || pager.getAdapter().getItemCount() == 0 ? -1
                : ((ReaderActivity) activity).getCurrentDocumentPage();
    }

    /** The bookmarks on the shown page. */
    private List<AnnotationItem> pageBookmarks() {
        return AnnotationStore.load(versionId, currentPage(), Annotation.AnnotationType.Bookmark);
    }

    private void update() {
        // currentPage is tested first, so the store is never asked for page -1.
        bookmarkView.setChecked(currentPage() >= 0 && !pageBookmarks().isEmpty());
    }

    private void toggleBookmark() {
        int page = currentPage();
        if (page < 0) {
            return;
        }
        // The tap has already flipped the checkbox; when a trial notice is sent, update resets it
        // from the store and nothing is stored.
        if (((ReaderActivity) activity).sendTrialNotice(ReaderActivity.ACTION_BOOKMARKS_UNSUPPORTED)) {
            update();
            return;
        }
        List<AnnotationItem> bookmarks = pageBookmarks();
        // A page without bookmarks gets one new bookmark, with the page as both of its page
        // arguments; otherwise the list is not empty and the loop deletes every bookmark on the
        // page.
        if (bookmarks.isEmpty()) {
            AnnotationStore.add(new Annotation(versionId, Annotation.AnnotationType.Bookmark, page, page), null, null);
        }
        for (AnnotationItem bookmark : bookmarks) {
            // Several bookmarks on one page are all removed by a single tap.
            AnnotationStore.delete(versionId, bookmark.getAnnotation());
        }
    }

    public interface VersionChangeListener {
        void onVersionChanged(Version newVersion);
    }
}
