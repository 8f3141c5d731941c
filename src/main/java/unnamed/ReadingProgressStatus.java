/*
 * Supplies the text and visibility of a reading screen's progress overlay. The overlay is shown
 * while the ConcurrentReadingManager has a slot request outstanding, with a fixed waiting message
 * from the app's resources.
 */
package unnamed;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.data.concurrentpaks.ConcurrentReadingManager;
import de.welralia.lookup.ui.activity.base.BaseActivity;

/**
 * The progress overlay of a reading screen while it waits for a concurrent-reading slot.
 */
public class ReadingProgressStatus implements BaseActivity.ProgressSource.ProgressStatus {
    private final ConcurrentReadingManager readingManager;

    public ReadingProgressStatus(ConcurrentReadingManager readingManager) {
        this.readingManager = readingManager;
    }

    @Override
    public String getText() {
        return App.getAppContext().getString(R.string.concurrent_reading_waiting);
    }

    @Override
    public boolean isVisible() {
        return readingManager.isSlotRequested();
    }
}
