/*
 * Names the kinds of server call; ApiRequest uses the value to label its failure log entries.
 */
package unnamed;

/**
 * The server calls the app makes.
 */
public class ApiCalls {

    public enum Type {
        STOP_SHARE_GROUP,
        LIBRARY_CATALOG,
        SEARCH_LIBRARY,
        SHARE_PAGE
    }
}
