/*
 * Builds tracker events for reading actions and queues them through the shared Tracker.
 */
package unnamed;

/**
 * Reports reading events to the server's usage log.
 */
public class UsageLogger {

    /**
     * Page and url stay null for this event.
     */
    public void logDocumentOpened(long versionId, boolean isTrial) {
        Tracker.getInstance().track(new Tracker.Event("documentOpened", versionId, isTrial, null, null));
    }

    /** page is 1-based. */
    public void logGoToUrl(long versionId, int page, String url) {
        // isTrial stays null for this event.
        Tracker.getInstance().track(new Tracker.Event("goToUrl", versionId, null, page, url));
    }
}
