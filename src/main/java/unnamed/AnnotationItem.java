/*
 * An immutable holder that AnnotationStore builds for each stored annotation. It pairs the
 * annotation with its place, a main content and every content as an attachment. Sorting compares
 * start pages only, so items on the same page compare equal.
 */
package unnamed;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;

import java.util.List;

/**
 * An annotation as the lists and the reader show it: the annotation, where it lies, its content
 * and its attachments. Ordered by start page.
 */
public class AnnotationItem implements Comparable<AnnotationItem> {
    private final Annotation annotation;
    private final AnnotationPlace place;
    /**
     * From AnnotationStore.toItem, this is the first stored content, or an empty one that carries
     * the annotation's uuid and update time.
     */
    private final AnnotationContent content;
    /**
     * Held as given; when a content is stored, its first entry is the main content again.
     */
    private final List<AttachmentItem> attachments;

    public AnnotationItem(Annotation annotation, AnnotationPlace place, AnnotationContent content,
            List<AttachmentItem> attachments) {
        this.annotation = annotation;
        this.place = place;
        this.content = content;
        this.attachments = attachments;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public AnnotationPlace getPlace() {
        return place;
    }

    public AnnotationContent getContent() {
        return content;
    }

    public List<AttachmentItem> getAttachments() {
        return attachments;
    }

    /** The 0-based page the annotation starts on. */
    public int getPage() {
        // Read from the annotation, not from the place.
        return annotation.getStartPage();
    }

    /** Whether the annotation lies over text, which can be marked (a bookmark does not). */
    public boolean isMarkable() {
        // Based on the place alone; AnnotationStore.add stores a place only when one is given.
        return place != null;
    }

    @Override
    public int compareTo(AnnotationItem other) {
        return Integer.compare(getPage(), other.getPage());
    }

    /** One attachment of an annotation: a note, an image... */
    public static class AttachmentItem {
        private final AnnotationContent content;

        public AttachmentItem(AnnotationContent content) {
            this.content = content;
        }

        public AnnotationContent getContent() {
            return content;
        }
    }
}
