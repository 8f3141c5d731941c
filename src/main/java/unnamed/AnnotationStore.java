/*
 * Every write ends in update, which stamps the annotation and tells AnnotationEvents, so content
 * changes also mark their owning annotation. Reads go through load, which builds an SQL condition
 * with one bound parameter per placeholder. Each result then passes through toItem, which adds the
 * annotation's place and contents with two more queries.
 */
package unnamed;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The annotations and bookmarks of the versions in the local store. Every change gets a new update
 * time, marks the annotation for the next sync and is told to the AnnotationEvents listeners, on
 * the calling thread.
 */
public class AnnotationStore {

    /**
     * Stores a new annotation with its place (null for a bookmark) and its first content (or null),
     * giving each a uuid; returns it as the lists show it.
     */
    public static AnnotationItem add(Annotation annotation, AnnotationPlace place, AnnotationContent content) {
        // The uuid comes first because the place and the content are linked to it.
        annotation.setUuid(UUID.randomUUID().toString());
        if (place != null) {
            place.setAnnotationUuid(annotation.getUuid());
            App.getDatabase().save(place);
        }
        if (content != null) {
            content.setAnnotationUuid(annotation.getUuid());
            // The annotation is not stored yet, so updateContent finds no annotation to update;
            // the update just below stores it and notifies once.
            insertContent(content);
        }
        update(annotation);
        // Built after update, so the content inserted above is found.
        return toItem(annotation);
    }

    /** Stores a changed annotation (its type, colour or pages). */
    public static void update(Annotation annotation) {
        annotation.setUpdateTime(new Date());
        annotation.setChanged(true);
        App.getDatabase().save(annotation);
        AnnotationEvents.notifyChanged(annotation.getVersionId());
    }

    /** Deletes the annotation here; it stays in the store, marked, until the deletion is synced. */
    public static void delete(long versionId, Annotation annotation) {
        annotation.setDeleted(true);
        // Stored with the deleted flag, so load's is_deleted = FALSE condition leaves it out from
        // now on.
        update(annotation);
    }

    /** The version's marks, underlines and strike-throughs, by page. */
    public static List<AnnotationItem> getAnnotations(long versionId) {
        return load(versionId, null, Annotation.AnnotationType.Mark, Annotation.AnnotationType.Underline,
                Annotation.AnnotationType.Crossed);
    }

    public static List<AnnotationItem> getBookmarks(long versionId) {
        return load(versionId, null, Annotation.AnnotationType.Bookmark);
    }

    /**
     * The version's annotations of the given types (all types when none is given) that are not
     * deleted, by page; only those that cover the 0-based page unless it is null.
     */
    public static List<AnnotationItem> load(long versionId, Integer page, Annotation.AnnotationType... types) {
        StringBuilder condition = new StringBuilder("version_id = ? AND is_deleted = FALSE");
        // Parameters are added in the same order as their placeholders.
        List<Object> params = new ArrayList<>(Arrays.asList(versionId));
        if (page != null) {
            // Both bounds use the same page: the annotation must start on or before it and end on
            // or after it. Example: page 4 matches an annotation with start 2 and end 5.
            condition.append(" AND start_page <= ? AND end_page >= ?");
            params.add(page);
            params.add(page);
        }
        if (types.length > 0) {
            // One placeholder per type; for example, three types give "type IN (?, ?, ?)", and
            // with one type the repeat count is 0, giving "(?)".
            condition.append(" AND type IN (?").append(", ?".repeat(types.length - 1)).append(")");
            for (Annotation.AnnotationType type : types) {
                params.add(type.name());
            }
        }
        List<AnnotationItem> items = new ArrayList<>();
        for (Annotation annotation : App.getDatabase().query(Annotation.class,
                condition + " ORDER BY start_page, update_time", params.toArray())) {
            items.add(toItem(annotation));
        }
        return items;
    }

    /** The contents of an annotation, oldest first. */
    public static List<AnnotationContent> findContents(String annotationUuid) {
        return App.getDatabase().query(AnnotationContent.class, "annotation_uuid = ? ORDER BY update_time", annotationUuid);
    }

    /** The annotation's place; null for one without (a bookmark). */
    public static AnnotationPlace findPlace(String annotationUuid) {
        List<AnnotationPlace> places = App.getDatabase().query(AnnotationPlace.class, "annotation_uuid = ?", annotationUuid);
        // Only the first place is used when several match.
        return places.isEmpty() ? null : places.get(0);
    }

    /** Stores a new content of a stored annotation, giving it a uuid. */
    public static void insertContent(AnnotationContent content) {
        content.setUuid(UUID.randomUUID().toString());
        // Goes through updateContent, so the owning annotation is stamped too.
        updateContent(content);
    }

    public static void updateContent(AnnotationContent content) {
        content.setUpdateTime(new Date());
        App.getDatabase().save(content);
        // The owning annotation is looked up so that its update time and changed flag move with
        // the content. With no stored annotation, only the content is saved.
        List<Annotation> annotations = App.getDatabase().query(Annotation.class, "uuid = ?", content.getAnnotationUuid());
        if (!annotations.isEmpty()) {
            update(annotations.get(0));
        }
    }

    /** Removes a content (an attachment) of a stored annotation. */
    public static void deleteContent(AnnotationContent content) {
        App.getDatabase().deleteAnnotationContent(content.getUuid());
        // Every annotation with that uuid is updated; with none, only the deletion happens.
        for (Annotation annotation : App.getDatabase().query(Annotation.class, "uuid = ?", content.getAnnotationUuid())) {
            update(annotation);
        }
    }

    /**
     * The annotation with its place and contents. Without a stored content, its content is an empty
     * one of the annotation's update time.
     */
    private static AnnotationItem toItem(Annotation annotation) {
        List<AnnotationItem.AttachmentItem> attachments = new ArrayList<>();
        List<AnnotationContent> contents = findContents(annotation.getUuid());
        for (AnnotationContent content : contents) {
            attachments.add(new AnnotationItem.AttachmentItem(content));
        }
        // When contents exist, the first (oldest) one is also the first attachment.
        AnnotationContent content = contents.isEmpty() ? new AnnotationContent() : contents.get(0);
        if (contents.isEmpty()) {
            content.setAnnotationUuid(annotation.getUuid());
            content.setUpdateTime(annotation.getUpdateTime());
        }
        return new AnnotationItem(annotation, findPlace(annotation.getUuid()), content, attachments);
    }
}
