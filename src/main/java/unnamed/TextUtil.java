/*
 * Static helpers for comparing text and searching it for characters.
 */
package unnamed;

import android.text.TextUtils;

/**
 * Small text helpers.
 */
public class TextUtil {

    /** Whether both texts are equal, or both null. */
    public static boolean areEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    /** Whether the text holds any of the characters. */
    public static boolean containsAny(CharSequence text, char... chars) {
        // Returns true at the first match. An empty text or no characters gives false, and a null
        // text throws NullPointerException.
        for (int i = 0; i < text.length(); i++) {
            for (char c : chars) {
                if (text.charAt(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }
}
