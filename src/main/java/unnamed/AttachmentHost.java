/*
 * Gives attachment rows their context and the annotation's attachments of one type; AttachmentList
 * implements it.
 */
package unnamed;

import android.content.Context;

import com.softproduct.mylbw.model.AnnotationContent;

import java.util.List;

/**
 * The screen that shows an annotation's attachment rows.
 */
public interface AttachmentHost {
    Context getContext();

    /** The annotation's attachments of the given type, in their order. */
    List<AttachmentList.AttachmentItem> getAttachments(AnnotationContent.ContentType type);
}
