/*
 * Forwards to HtmlCompat.fromHtml, which picks the right platform call for the running Android
 * version, so callers need no version check.
 */
package unnamed;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * Turns HTML text into styled text.
 */
public final class HtmlUtils {
    private HtmlUtils() {
    }

    /** flags as for HtmlCompat.fromHtml, such as HtmlCompat.FROM_HTML_MODE_LEGACY (0). */
    public static Spanned fromHtml(String html, int flags) {
        return HtmlCompat.fromHtml(html, flags);
    }
}
