package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks the server for a page's share text; listeners get the answer or the error, on any thread.
 */
public class ShareApi {
    private final List<ShareListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ShareListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ShareListener listener) {
        listeners.remove(listener);
    }

    /** page is 1-based. */
    public void requestShare(long versionId, int page) {
        // TODO(page share): request the page's share text from the server and pass it on.
    }

    public interface ShareListener {
        void onShareText(long versionId, int page, String text);

        void onShareError(long versionId, int page, ErrorInfo error);
    }
}
