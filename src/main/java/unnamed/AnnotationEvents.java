package unnamed;

/**
 * Tells the screens that list annotations about changes made in the reader.
 */
public class AnnotationEvents {

    public static void notifyDeleted(Annotation2 annotation) {
        // TODO(annotations): delete the annotation from the store and tell the listening screens.
    }
}
