/*
 * Builds one annotation's attachment rows into a container and serves as the host of those rows.
 * show clears the container and the item list, then adds a row only for each image content, each
 * backed by an AttachmentItem. getAttachments filters those items by type, so it returns only what
 * the latest show call kept, which is only images. Every call to show replaces the rows of the
 * previous one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.AnnotationContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An annotation's attachments, one row each.
 */
public class AttachmentList implements AttachmentHost {
    private final Context context;
    private final List<AttachmentItem> items = new ArrayList<>();

    public AttachmentList(Context context) {
        this.context = context;
    }

    /**
     * Shows the rows of the annotation's attachments in the container: an ImageAttachmentItem for
     * each image, whose file is the path in its data.
     */
    public void show(List<AnnotationItem.AttachmentItem> attachments, ViewGroup container, AttachmentCallback callback) {
        // Both are cleared, so repeated calls neither stack rows nor keep stale items for
        // getAttachments.
        container.removeAllViews();
        items.clear();
        for (AnnotationItem.AttachmentItem attachment : attachments) {
            AnnotationContent content = attachment.getContent();
            // Other content types get neither a row nor an item.
            if (content.getType() != AnnotationContent.ContentType.Image) {
                continue;
            }
            // A null data gives a null file, which the row treats as still downloading.
            AttachmentItem item = new AttachmentItem(content.getData() == null ? null : new File(content.getData()), content);
            items.add(item);
            View view = LayoutInflater.from(context).inflate(R.layout.item_attachment_image, container, false);
            // The row object is not kept; the inflated view holds its click listener.
            new ImageAttachmentItem(this, callback, item).bindView(view);
            container.addView(view);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public List<AttachmentItem> getAttachments(AnnotationContent.ContentType type) {
        // Enum values are compared with ==; a new list is built on every call, so changing the
        // result leaves the items untouched.
        List<AttachmentItem> found = new ArrayList<>();
        for (AttachmentItem item : items) {
            if (item.getContent().getType() == type) {
                found.add(item);
            }
        }
        return found;
    }

    /** One attachment; its file is null while it is being downloaded. */
    public static class AttachmentItem {
        private final File file;
        private final AnnotationContent content;

        public AttachmentItem(File file) {
            this(file, null);
        }

        public AttachmentItem(File file, AnnotationContent content) {
            this.file = file;
            this.content = content;
        }

        public File getFile() {
            return file;
        }

        /** The stored content that is this attachment. */
        public AnnotationContent getContent() {
            return content;
        }
    }
}
