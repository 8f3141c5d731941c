/*
 * Deletes, through AnnotationStore, every stored annotation with the given uuid, each under its
 * own version id; if nothing matches, nothing is deleted.
 */
package unnamed;

import com.softproduct.mylbw.model.Annotation;

import de.welralia.lookup.App;

/**
 * Records changes to annotations for the next sync.
 */
public class AnnotationTracker {

    public static void delete(String annotationUuid) {
        for (Annotation annotation : App.getDatabase().query(Annotation.class, "uuid = ?", annotationUuid)) {
            AnnotationStore.delete(annotation.getVersionId(), annotation);
        }
    }
}
