/*
 * Holds view tag keys as resource ids; the class cannot be instantiated.
 */
package unnamed;

import com.feuertrutz.brandschutzatlas.R;

/**
 * Keys for values stored with View.setTag(int, Object); each is an app resource id.
 */
public final class TagIds {
    public static final int CHILDREN_ALPHA_TAG = R.id.children_alpha_tag;

    private TagIds() {
    }
}
