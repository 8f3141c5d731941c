/*
 * Supplies one shared comparator for sorting groups.
 */
package unnamed;

import com.softproduct.mylbw.model.Group;

import java.util.Comparator;

/**
 * Orders annotation groups: the personal group first, then by name, ignoring case.
 */
public class GroupComparator {

    /**
     * Sorting on !isPersonal puts personal groups first, because false orders before true; a null
     * name sorts as the empty string, so it comes before any named group.
     */
    public static final Comparator<Group> COMPARATOR = Comparator
            .comparing((Group group) -> !group.isPersonal())
            .thenComparing(group -> group.getName() == null ? "" : group.getName(), String.CASE_INSENSITIVE_ORDER);
}
