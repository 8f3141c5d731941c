package unnamed;

/**
 * The activity that shows the pages; the annotation and bookmark lists ask it to open one.
 */
public interface ReaderHost {

    /** Opens the 0-based page. */
    default void onOpenPage(int page) {
    }
}
