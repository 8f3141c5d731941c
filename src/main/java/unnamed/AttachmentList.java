package unnamed;

import java.io.File;

/**
 * An annotation's attachments, one row each.
 */
public class AttachmentList {
    // TODO(annotations): the rows of an annotation's attachments, an ImageAttachmentItem for each
    // image.

    /** One attachment; its file is null while it is being downloaded. */
    public static class AttachmentItem {
        private final File file;

        public AttachmentItem(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
