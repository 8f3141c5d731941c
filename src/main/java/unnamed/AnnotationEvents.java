/*
 * A static listener registry: AnnotationStore calls notifyChanged after each stored change, and
 * every registered listener hears the version id.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the screens that list annotations about changes made in the reader.
 */
public class AnnotationEvents {
    /**
     * A copy-on-write list lets a listener add or remove listeners while notifyChanged is
     * iterating.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** An annotation, bookmark or content of the version was added, changed or deleted. */
    public static void notifyChanged(long versionId) {
        for (Listener listener : listeners) {
            listener.onAnnotationsChanged(versionId);
        }
    }

    public static void notifyDeleted(AnnotationItem annotation) {
        // Marks the annotation deleted through the store, whose update then calls notifyChanged;
        // listeners hear of the deletion only that way.
        AnnotationStore.delete(annotation.getAnnotation().getVersionId(), annotation.getAnnotation());
    }

    public interface Listener {
        void onAnnotationsChanged(long versionId);
    }
}
