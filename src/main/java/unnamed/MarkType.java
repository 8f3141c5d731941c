/*
 * Fixed pair of a display title and an icon. MarkTypeAdapter reads both to draw spinner rows and
 * treats a null MarkType as no mark.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A way to mark text (a colour, underline, crossed out) as the mark spinner shows it.
 */
public class MarkType {
    private final String title;
    private final Drawable icon;

    public MarkType(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
