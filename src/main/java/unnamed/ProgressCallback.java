/*
 * Abstract callback for a finished font load and for progress counts.
 */
package unnamed;

import android.graphics.Typeface;

public abstract class ProgressCallback {
    public abstract void onFontLoaded(Typeface font, boolean loaded);
    public abstract void onProgress(int count);
}
