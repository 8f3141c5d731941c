package unnamed;

/**
 * Told of what the user does with an attachment row.
 */
public interface AttachmentCallback {
    // TODO(annotations): the attachment list's events, such as removing an attachment.
}
