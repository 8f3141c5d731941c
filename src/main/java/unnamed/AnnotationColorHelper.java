/*
 * Maps an annotation row to a colour and an icon through one shared index, so COLORS and the
 * reader_mark_types_icons array must list their entries in the same order.
 */
package unnamed;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;

/**
 * The colour and icon that an annotation's row shows for its mark type and colour.
 */
public class AnnotationColorHelper {
    /** Yellow, green, red, blue marks, underline, crossed: as the reader's mark icons. */
    private static final int[] COLORS = {0xFFFFE020, 0xFF40C040, 0xFFD02020, 0xFF1E5AC8, 0xFF202020, 0xFFD02020};

    private final Resources resources;

    public AnnotationColorHelper(Resources resources) {
        this.resources = resources;
    }

    public int getColor(AnnotationItem annotation) {
        // Example: an Underline annotation gives index 4, the fifth entry of COLORS.
        return COLORS[index(annotation.getAnnotation())];
    }

    public int getIconRes(AnnotationItem annotation) {
        TypedArray icons = resources.obtainTypedArray(R.array.reader_mark_types_icons);
        int iconRes = icons.getResourceId(index(annotation.getAnnotation()), 0);
        // The typed array is obtained on each call and recycled before returning; a missing entry
        // yields icon 0.
        icons.recycle();
        return iconRes;
    }

    /**
     * The position in reader_mark_types_icons: a mark by its colour, then underline and crossed;
     * an annotation without a colour (a drawing) as a yellow mark.
     */
    private static int index(Annotation annotation) {
        switch (annotation.getType()) {
            case Underline:
                return 4;
            case Crossed:
                return 5;
            default:
                // A mark's colour ordinal is used as the index directly, so the colour enum's
                // order decides the entry.
                return annotation.getColor() == null ? 0 : annotation.getColor().ordinal();
        }
    }
}
