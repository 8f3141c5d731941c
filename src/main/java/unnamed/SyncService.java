/*
 * Holds one ServiceStatus, created once and returned on every call.
 */
package unnamed;

/**
 * The background sync of the library; its status tells whether a sync is running.
 */
public class SyncService {
    private final ServiceStatus status = new ServiceStatus();

    public ServiceStatus getStatus() {
        return status;
    }
}
