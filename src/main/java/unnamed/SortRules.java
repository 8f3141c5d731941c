/*
 * Static helpers that each read or change one field of the packed rules int and leave the other
 * bits as they were.
 */
package unnamed;

/**
 * The library's sort rules packed in one int: bits 0-1 the common rule (0 default, 1 title
 * ascending, 2 title descending), bit 2 downloaded first, bit 3 available first.
 */
public class SortRules {
    private static final int COMMON_MASK = 3;
    private static final int DOWNLOAD = 4;
    private static final int AVAILABLE = 8;

    public static int getCommonRule(int rules) {
        return rules & COMMON_MASK;
    }

    public static int setCommonRule(int rules, int commonRule) {
        // Example: rules 13 (binary 1101) with commonRule 2 gives (13 & ~3) | 2 = 12 | 2 = 14,
        // keeping both flags; a commonRule of 5 is masked down to 1.
        return (rules & ~COMMON_MASK) | (commonRule & COMMON_MASK);
    }

    public static boolean isDownloadRule(int rules) {
        return (rules & DOWNLOAD) != 0;
    }

    public static int setDownloadRule(int rules, boolean on) {
        // Example: setDownloadRule(14, false) clears bit 2 and gives 10.
        return on ? rules | DOWNLOAD : rules & ~DOWNLOAD;
    }

    public static boolean isAvailableRule(int rules) {
        return (rules & AVAILABLE) != 0;
    }

    public static int setAvailableRule(int rules, boolean on) {
        return on ? rules | AVAILABLE : rules & ~AVAILABLE;
    }
}
