/*
 * Flag that parses its raw value as a boolean by matching it against a true pattern and then a
 * false pattern, and logs an error and returns null when neither fits.
 */
package unnamed;

import android.util.Log;

final class BooleanFlag extends FlagBase {
    BooleanFlag(ConfigContext context, String name, Boolean defaultValue, boolean ignored) {
        super(context, name, defaultValue, true, null);
    }

    @Override
    final Object parseValue(Object value) {
        // value must be a CharSequence, or the cast throws.
        if (BooleanPatterns.TRUE_PATTERN.matcher((CharSequence) value).matches()) {
            return true;
        }
        if (BooleanPatterns.FALSE_PATTERN.matcher((CharSequence) value).matches()) {
            return false;
        }
        String flagName = super.getName();
        String text = value.toString();
        // The capacity is 28 for the two fixed pieces ("Invalid boolean value for " is 26
        // characters, ": " is 2) plus both variable strings; String.valueOf turns a null name into
        // "null".
        StringBuilder message = new StringBuilder(String.valueOf(flagName).length() + 28 + text.length());
        message.append("Invalid boolean value for ");
        message.append(flagName);
        message.append(": ");
        message.append(text);
        Log.e("PhenotypeFlag", message.toString());
        return null;
    }
}
