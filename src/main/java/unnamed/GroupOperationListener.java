/*
 * Every callback has an empty default body, so an implementer overrides only the results it needs;
 * each gets the uuid of the group the operation acted on, and the error variants also get an
 * ErrorInfo.
 */
package unnamed;

/**
 * Hears how operations on annotation groups end.
 */
public interface GroupOperationListener {

    default void onDeleteSuccess(String uuid) {
    }

    default void onUnsubscribeSuccess(String uuid) {
    }

    default void onUnsubscribeError(String uuid, ErrorInfo errorInfo) {
    }

    default void onStopShareSuccess(String uuid) {
    }

    default void onStopShareError(String uuid, ErrorInfo errorInfo) {
    }
}
