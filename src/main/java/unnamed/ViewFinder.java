/*
 * A static helper that returns parent.findViewById(id) as a plain View, or null when no view has
 * that id.
 */
package unnamed;

import android.view.View;

public class ViewFinder {

    public static View find(View parent, int id) {
        return parent.findViewById(id);
    }
}
