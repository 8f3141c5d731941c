/*
 * Feeds a ViewPager2 with one PDFFragment per page. setPages shows a whole version; setTrialPages
 * shows only the listed pages and maps each pager position to its document page. Item ids combine
 * version and position, so FragmentStateAdapter can drop stale fragments after a switch.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.welralia.lookup.ui.fragment.PDFFragment;

import java.util.List;

/**
 * The reader's pages, one PDFFragment each: all pages of a version, or only its trial pages.
 */
public class PageAdapter extends FragmentStateAdapter {
    /**
     * Positions below 100000 fit per version: version 7, position 3 gives id 700003.
     */
    private static final long PAGES_PER_VERSION = 100000L;
    /**
     * -1 until a version is set.
     */
    private long versionId = -1;
    private int count;
    private List<Integer> trialPages;

    public PageAdapter(FragmentActivity activity) {
        super(activity);
    }

    public void setPages(long versionId, int count) {
        this.versionId = versionId;
        this.count = count;
        // Cleared, so a full version maps each position straight to its page.
        this.trialPages = null;
        notifyDataSetChanged();
    }

    /** trialPages holds the document page (0-based) of each trial page. */
    public void setTrialPages(long versionId, int count, List<Integer> trialPages) {
        this.versionId = versionId;
        // Never more than there are trial entries: count 50 with 3 trial pages shows 3.
        this.count = Math.min(count, trialPages.size());
        this.trialPages = trialPages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return count;
    }

    /** Ids differ per version, so another version gets new fragments at the same positions. */
    @Override
    public long getItemId(int position) {
        return versionId * PAGES_PER_VERSION + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Reverses getItemId: 700003 / 100000 = 7 and 700003 % 100000 = 3, so the id is kept when
        // 7 is the current version and 3 < count.
        return itemId / PAGES_PER_VERSION == versionId && itemId % PAGES_PER_VERSION < count;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // With trialPages [4, 9], position 1 opens document page 9.
        int documentPage = trialPages == null ? position : trialPages.get(position);
        return PDFFragment.newInstance(versionId, documentPage);
    }
}
