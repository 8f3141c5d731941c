package unnamed;

/**
 * Reports reading events to the server's usage log.
 */
public class UsageLogger {

    public void logDocumentOpened(long versionId, boolean isTrial) {
        // TODO(reader): send the opened document to the usage log.
    }

    /** page is 1-based. */
    public void logGoToUrl(long versionId, int page, String url) {
        // TODO(reader): send the followed link to the usage log.
    }
}
