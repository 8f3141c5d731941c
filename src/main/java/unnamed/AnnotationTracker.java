package unnamed;

/**
 * Records changes to annotations for the next sync.
 */
public class AnnotationTracker {

    public static void delete(String annotationUuid) {
        // TODO(annotations): delete the annotation locally and mark it for the next sync
    }
}
