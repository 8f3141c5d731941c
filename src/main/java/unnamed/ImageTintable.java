/*
 * Contract for reading and setting an image tint list and tint mode as separate properties.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface ImageTintable {
    ColorStateList getSupportImageTintList();

    void setSupportImageTintList(ColorStateList tint);

    PorterDuff.Mode getSupportImageTintMode();

    void setSupportImageTintMode(PorterDuff.Mode tintMode);
}
