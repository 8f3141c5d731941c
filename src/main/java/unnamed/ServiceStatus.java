/*
 * Holds whether a background service is stopped or started, volatile so other threads read it.
 */
package unnamed;

/**
 * The state of a background service.
 */
public class ServiceStatus {

    public enum State {
        STOPPED,
        STARTED
    }

    private volatile State state = State.STOPPED;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
