/*
 * Base of one attachment row; it holds the host screen, the callback and the attachment it shows.
 * bindView sets the common title and makes this object the remove button's listener, so onClick
 * hands the attachment to callback.onRemove. Subclasses extend bindView and onClick for their own
 * views. getFile reads from the attachment, while getAttachments and getContext forward to the
 * host.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.AnnotationContent;

import java.io.File;
import java.util.List;

/**
 * One row of an annotation's attachment list. Subclasses bind their type's views and handle their
 * clicks.
 */
public abstract class AttachmentBase implements View.OnClickListener {
    private final AttachmentHost host;
    private final AttachmentCallback callback;
    private final AttachmentList.AttachmentItem attachmentItem;

    protected AttachmentBase(AttachmentHost host, AttachmentCallback callback, AttachmentList.AttachmentItem attachmentItem) {
        this.host = host;
        this.callback = callback;
        this.attachmentItem = attachmentItem;
    }

    /** The title of this type of attachment. */
    public abstract int getTitleResId();

    /** Binds the title and the remove button that all rows have; each subclass binds its own views. */
    public void bindView(View view) {
        ((TextView) view.findViewById(R.id.attachment_title)).setText(getTitleResId());
        view.findViewById(R.id.attachment_remove).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the remove button is handled here; clicks on any other view do nothing unless a
        // subclass handles them.
        if (view.getId() == R.id.attachment_remove) {
            callback.onRemove(attachmentItem);
        }
    }

    /** The attachment's file, or null while it is being downloaded. */
    public File getFile() {
        return attachmentItem.getFile();
    }

    public List<AttachmentList.AttachmentItem> getAttachments(AnnotationContent.ContentType type) {
        // Reads the host's current list, so a row can see the annotation's other attachments of a
        // type.
        return host.getAttachments(type);
    }

    public Context getContext() {
        return host.getContext();
    }
}
