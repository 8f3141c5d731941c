/*
 * Animatable property that fades a view group by giving each direct child the same alpha, and
 * keeps the last value in a view tag so reads return it.
 */
package unnamed;

import android.util.Property;
import android.view.ViewGroup;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup viewGroup) {
        Float value = (Float) viewGroup.getTag(TagIds.CHILDREN_ALPHA_TAG);
        // Before any set there is no tag, so the group reads as fully opaque (1).
        return value != null ? value : 1f;
    }

    @Override
    public void set(ViewGroup viewGroup, Float alpha) {
        float value = alpha;
        viewGroup.setTag(TagIds.CHILDREN_ALPHA_TAG, value);
        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
            viewGroup.getChildAt(i).setAlpha(value);
        }
    }
}
