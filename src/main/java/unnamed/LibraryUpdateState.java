/*
 * Holds one update status; volatile makes a status set on one thread readable at once on another.
 */
package unnamed;

/**
 * Whether the library is being updated from the server now.
 */
public class LibraryUpdateState {

    public enum Status {
        IDLE,
        STARTED,
        FINISHED
    }

    private volatile Status state = Status.IDLE;

    public Status getState() {
        return state;
    }

    public void setState(Status state) {
        this.state = state;
    }
}
