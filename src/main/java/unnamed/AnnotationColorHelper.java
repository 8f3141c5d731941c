package unnamed;

import android.content.res.Resources;

/**
 * The colour and icon that an annotation's row shows for its mark type and colour.
 */
public class AnnotationColorHelper {
    private final Resources resources;

    public AnnotationColorHelper(Resources resources) {
        this.resources = resources;
    }

    public int getColor(Annotation2 annotation) {
        // TODO(annotations): the colour of the annotation's mark
        return 0;
    }

    public int getIconRes(Annotation2 annotation) {
        // TODO(annotations): the icon of the annotation's type
        return 0;
    }
}
