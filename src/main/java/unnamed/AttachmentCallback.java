package unnamed;

/**
 * Told of what the user does with an attachment row.
 */
public interface AttachmentCallback {

    /** The attachment's remove button was tapped. */
    default void onRemove(AttachmentList.AttachmentItem item) {
    }
}
