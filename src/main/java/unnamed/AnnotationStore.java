package unnamed;

import com.softproduct.mylbw.model.Annotation;

/**
 * The annotations and bookmarks of the versions in the local store.
 */
public class AnnotationStore {

    public static void delete(long versionId, Annotation annotation) {
        // TODO(annotations): delete the annotation locally and mark it for the next sync
    }
}
