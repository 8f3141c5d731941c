package unnamed;

import android.util.Log;

final class BooleanFlag extends FlagBase {
    BooleanFlag(ConfigContext context, String name, Boolean defaultValue, boolean ignored) {
        super(context, name, defaultValue, true, null);
    }

    @Override
    final Object parseValue(Object obj) {
        // obj must be a CharSequence, or the cast throws.
        if (BooleanPatterns.TRUE_PATTERN.matcher((CharSequence) obj).matches()) {
            return true;
        }
        if (BooleanPatterns.FALSE_PATTERN.matcher((CharSequence) obj).matches()) {
            return false;
        }
        // A value that matches neither pattern is logged and yields null.
        String flagName = super.getName();
        String value = obj.toString();
        // 28 is "Invalid boolean value for " (26 chars) plus ": " (2). String.valueOf turns a null
        // name into "null".
        StringBuilder sb = new StringBuilder(String.valueOf(flagName).length() + 28 + value.length());
        sb.append("Invalid boolean value for ");
        sb.append(flagName);
        sb.append(": ");
        sb.append(value);
        Log.e("PhenotypeFlag", sb.toString());
        return null;
    }
}
