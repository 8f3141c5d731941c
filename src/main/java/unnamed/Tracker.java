package unnamed;

/**
 * Collects usage events and sends them in one go.
 */
public class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /** Sends the events collected so far. */
    public void flush() {
        // TODO(statistics): no usage events are collected yet, so there is nothing to send.
    }
}
