package unnamed;

/**
 * Starts a search from the reader, such as for the text of an annotation.
 */
public interface SearchCallback {

    /** page is the 0-based document page the search starts from. */
    void search(int page, boolean inVersion, String text);
}
