/*
 * Feeds a RecyclerView with a version's annotations and, in the tree mode, with group headers
 * above them. Every mutator changes the backing lists or settings and then calls
 * notifyDataSetChanged, whose registered observer rebuilds rows and rowGroups together, so index i
 * of both lists always describes the same row. View types, binding and the click handlers all read
 * those two lists by adapter position. When no row passes the filter, one TextView placeholder row
 * shows the listener's empty text. Expanded groups are kept as uuids and come back through
 * saveState and the bundle given to setData.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.ui.fragment.AnnotationsFragment.AnnotationFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The annotations of a version, as a list (mode 101) or as a tree under their groups (mode 102),
 * filtered by kind. Annotation rows use AnnotationViewHolder.
 */
public class AnnotationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AnnotationViewHolder.Listener {
    /**
     * View types that getItemViewType returns; EMPTY is used only for the single placeholder row
     * shown while rows is empty.
     */
    private static final int VIEW_TYPE_ANNOTATION = 0;
    private static final int VIEW_TYPE_EMPTY = 1;
    private static final int VIEW_TYPE_GROUP = 2;
    /**
     * Bundle key under which saveState writes the expanded group uuids and setData reads them
     * back.
     */
    private static final String STATE_EXPANDED_GROUPS = "STATE_EXPANDED_GROUPS";

    private final AnnotationItemListener itemListener;
    private final GroupItemListener groupListener;
    private List<AnnotationItem> annotations = new ArrayList<>();
    private List<Group> groups = new ArrayList<>();
    /**
     * Label shown for a personal group in place of its stored name.
     */
    private String personalName;
    /**
     * buildRows checks only for 102, so any value other than 102 draws the flat filtered list like
     * 101.
     */
    private int mode = 101;
    private AnnotationFilter filter = AnnotationFilter.getDefault();
    /**
     * Uuids of the groups whose annotations are listed under their header in the tree; a header
     * tap toggles them, and they stay the same when the mode changes.
     */
    private final Set<String> expandedGroups = new HashSet<>();
    /** The shown rows: a Group for a group header, an AnnotationItem for an annotation. */
    private final List<Object> rows = new ArrayList<>();
    /** For each row, the group it is shown under in the tree; null in the list and outside groups. */
    private final List<Group> rowGroups = new ArrayList<>();

    public AnnotationsAdapter(AnnotationItemListener itemListener, GroupItemListener groupListener) {
        this.itemListener = itemListener;
        this.groupListener = groupListener;
        // Every change ends in notifyDataSetChanged, so the rows are built again there.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                buildRows();
            }
        });
    }

    public void setData(List<AnnotationItem> annotations, List<Group> groups, String personalName, int mode,
            AnnotationFilter filter, Bundle savedState) {
        // Copies are taken, so removeAnnotation and addGroup change only the adapter's lists and
        // never the caller's.
        this.annotations = new ArrayList<>(annotations);
        this.groups = new ArrayList<>(groups);
        this.personalName = personalName;
        this.mode = mode;
        this.filter = filter;
        // The expanded set is replaced only when the bundle holds the key; with no bundle, or a
        // bundle without the key, the current set is kept.
        if (savedState != null && savedState.getStringArrayList(STATE_EXPANDED_GROUPS) != null) {
            expandedGroups.clear();
            expandedGroups.addAll(savedState.getStringArrayList(STATE_EXPANDED_GROUPS));
        }
        notifyDataSetChanged();
    }

    public void saveState(Bundle outState) {
        // Written as an ArrayList because a Bundle stores string lists rather than sets; the order
        // is whatever the HashSet yields.
        outState.putStringArrayList(STATE_EXPANDED_GROUPS, new ArrayList<>(expandedGroups));
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setFilter(AnnotationFilter filter) {
        this.filter = filter;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** The group with this uuid; null if the adapter has none. */
    public Group findGroup(String uuid) {
        for (Group group : groups) {
            if (group.getUuid().equals(uuid)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Clears the flag and share name on the adapter's own group object; an unknown uuid changes
     * nothing and triggers no rebuild.
     */
    public void setGroupUnshared(String uuid) {
        Group group = findGroup(uuid);
        if (group != null) {
            group.setShared(false);
            group.setShareName(null);
            notifyDataSetChanged();
        }
    }

    /** Replaces the group with the same uuid. */
    public void updateGroup(Group group) {
        // The loop keeps going after a match, so every entry with that uuid is replaced; if none
        // matches, the list stays as it was, but the rows are still rebuilt.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getUuid().equals(group.getUuid())) {
                groups.set(i, group);
            }
        }
        notifyDataSetChanged();
    }

    /** Renames the group; null if the adapter has none with this uuid. */
    public Group renameGroup(String uuid, String name) {
        Group group = findGroup(uuid);
        if (group != null) {
            group.setName(name);
            notifyDataSetChanged();
        }
        return group;
    }

    /** Runs before a new group is added. */
    public void prepareGroupInsert() {
        // The expanded groups are kept by uuid, so a new group moves none of them.
    }

    public void addGroup(Group group) {
        // Appended at the end, but buildRows places it by GroupComparator, so its header may
        // appear anywhere in the tree.
        groups.add(group);
        notifyDataSetChanged();
    }

    public void removeAnnotation(String uuid) {
        // Removes every item with that uuid; an unknown uuid leaves the list unchanged.
        annotations.removeIf(item -> item.getAnnotation().getUuid().equals(uuid));
        notifyDataSetChanged();
    }

    /** Puts the annotation into the groups; returns it, or null if the adapter has none with this uuid. */
    public Annotation setAnnotationGroups(String annotationUuid, List<String> groupUuids) {
        for (AnnotationItem item : annotations) {
            if (item.getAnnotation().getUuid().equals(annotationUuid)) {
                // Only the first item with the uuid is changed. The change is made in place on
                // that annotation, and the same instance is returned.
                item.getAnnotation().setGroupUuids(groupUuids);
                notifyDataSetChanged();
                return item.getAnnotation();
            }
        }
        return null;
    }

    /**
     * The list holds the annotations that pass the filter. The tree holds a header for each group,
     * in GroupComparator order, with the group's annotations under it while it is expanded; the
     * annotations in no group follow the groups.
     */
    private void buildRows() {
        rows.clear();
        rowGroups.clear();
        // The filter runs first in both modes, so in the tree a group whose annotations all fail
        // the filter still gets its header, with nothing under it.
        List<AnnotationItem> shown = new ArrayList<>();
        for (AnnotationItem item : annotations) {
            if (matches(item)) {
                shown.add(item);
            }
        }
        if (mode == 102) {
            // Sorted on a copy, so the adapter's own group order, which findGroup and updateGroup
            // walk, stays as given.
            List<Group> sorted = new ArrayList<>(groups);
            sorted.sort(GroupComparator.COMPARATOR);
            // Collects every shown annotation that sits in at least one existing group, expanded
            // or not, so that it is not repeated among the ungrouped rows.
            Set<AnnotationItem> grouped = new HashSet<>();
            for (Group group : sorted) {
                rows.add(group);
                rowGroups.add(group);
                // An annotation in several groups appears under each expanded one. For example,
                // with A expanded, B collapsed and one item in both, the rows are A, item, B, and
                // the item is not listed again at the end.
                for (AnnotationItem item : shown) {
                    if (item.getAnnotation().getGroupUuids().contains(group.getUuid())) {
                        grouped.add(item);
                        if (expandedGroups.contains(group.getUuid())) {
                            rows.add(item);
                            rowGroups.add(group);
                        }
                    }
                }
            }
            // What remains is the annotations in no existing group; an annotation whose group
            // uuids name no group in groups ends up here too.
            shown.removeAll(grouped);
        }
        // In list mode this adds every shown annotation; in the tree it adds the ungrouped ones
        // after the last header, each with a null group.
        for (AnnotationItem item : shown) {
            rows.add(item);
            rowGroups.add(null);
        }
    }

    /**
     * Marks are the annotations over text; text, image and audio are the annotations with a content
     * of that type.
     */
    private boolean matches(AnnotationItem item) {
        // ALL accepts every item without looking at its attachments.
        if (filter == AnnotationFilter.ALL) {
            return true;
        }
        if (filter == AnnotationFilter.MARK) {
            return item.isMarkable();
        }
        // Any other filter is matched by name, ignoring case, against each attachment's content
        // type, so a filter named IMAGE matches type Image; an item with no attachments, or only
        // untyped ones, fails.
        for (AnnotationItem.AttachmentItem attachment : item.getAttachments()) {
            AnnotationContent.ContentType type = attachment.getContent().getType();
            if (type != null && type.name().equalsIgnoreCase(filter.name())) {
                return true;
            }
        }
        return false;
    }

    private String getGroupName(Group group) {
        // Personal groups show the personalName given to setData instead of their stored name.
        return group.isPersonal() ? personalName : group.getName();
    }

    /** The annotation in the row. */
    private AnnotationItem getItem(int position) {
        // Cast without a check: it is reached only from annotation rows' binding and clicks, whose
        // positions hold AnnotationItems.
        return (AnnotationItem) rows.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The placeholder is a bare TextView built in code; onBindViewHolder relies on this when
        // it casts itemView to TextView.
        if (viewType == VIEW_TYPE_EMPTY) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }
        if (viewType == VIEW_TYPE_GROUP) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_annotation_group_header, parent, false));
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_annotation, parent, false);
        return new AnnotationViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no rows, the only position is the placeholder; its text tells whether a filter
        // other than ALL is what hid the annotations.
        if (rows.isEmpty()) {
            ((TextView) holder.itemView).setText(itemListener.getEmptyText(filter != AnnotationFilter.ALL));
            return;
        }
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).bind((Group) rows.get(position));
            return;
        }
        AnnotationItem item = getItem(position);
        // In the tree a row is labelled with the group it is under; elsewhere with all its groups.
        List<String> names = new ArrayList<>();
        if (rowGroups.get(position) != null) {
            names.add(getGroupName(rowGroups.get(position)));
        }
        else {
            // Group uuids the adapter has no group for are skipped, so an annotation whose groups
            // are all unknown gets no group label.
            for (String uuid : item.getAnnotation().getGroupUuids()) {
                Group group = findGroup(uuid);
                if (group != null) {
                    names.add(getGroupName(group));
                }
            }
        }
        ((AnnotationViewHolder) holder).bind(itemListener.getPageText(item), itemListener.getUpdateTimeText(item),
                itemListener.getIconRes(item), itemListener.getAnnotatedText(item), 0,
                itemListener.getAttachmentsText(item), !names.isEmpty(), TextUtils.join(", ", names),
                itemListener.getSessionId() == null);
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount: while rows is empty the count is 1 and position 0 is the
        // placeholder.
        if (rows.isEmpty()) {
            return VIEW_TYPE_EMPTY;
        }
        return rows.get(position) instanceof Group ? VIEW_TYPE_GROUP : VIEW_TYPE_ANNOTATION;
    }

    @Override
    public int getItemCount() {
        return rows.isEmpty() ? 1 : rows.size();
    }

    @Override
    public void onRootClick(int position) {
        // A holder with no current adapter position reports NO_POSITION; such clicks are dropped
        // before rows is indexed.
        if (position != RecyclerView.NO_POSITION) {
            itemListener.onAnnotationOpen(getItem(position));
        }
    }

    @Override
    public void onDeleteClick(int position) {
        if (position != RecyclerView.NO_POSITION) {
            // Only asks for a confirmation; the annotation stays in the adapter until
            // removeAnnotation is called for it.
            itemListener.confirmDeleteAnnotation(getItem(position).getAnnotation().getUuid());
        }
    }

    @Override
    public void onAttachmentsClick(int position) {
        if (position != RecyclerView.NO_POSITION) {
            itemListener.onAnnotationClick(getItem(position));
        }
    }

    @Override
    public void onGroupButtonClick(int position) {
        if (position != RecyclerView.NO_POSITION) {
            Annotation annotation = getItem(position).getAnnotation();
            // The listener gets the annotation's current group uuids, to show as selected, and the
            // annotation's uuid, to identify it.
            itemListener.onPickGroup(annotation.getGroupUuids(), annotation.getUuid());
        }
    }

    /**
     * A group header of the tree: a tap expands or collapses the group and selects it; its more
     * button opens the group's menu.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        /**
         * Set by bind; the click lambdas read it when the tap happens, so a recycled holder acts
         * on the group it currently shows.
         */
        private Group group;

        GroupViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.item_annotation_group_header_name);
            view.setOnClickListener(v -> {
                // remove returns false when the uuid was not in the set, so one call both tests
                // and toggles: an expanded group collapses and a collapsed one expands.
                if (!expandedGroups.remove(group.getUuid())) {
                    expandedGroups.add(group.getUuid());
                }
                groupListener.onGroupSelected(group);
                // Rebuilds the rows so the group's annotations appear under its header or vanish
                // from it.
                notifyDataSetChanged();
            });
            view.findViewById(R.id.item_annotation_group_header_more)
                    .setOnClickListener(v -> groupListener.showGroupMenu(group, v));
        }

        void bind(Group group) {
            this.group = group;
            nameView.setText(getGroupName(group));
        }
    }

    /**
     * Gives the rows their texts and handles taps on annotations.
     */
    public interface AnnotationItemListener {

        CharSequence getPageText(AnnotationItem item);

        CharSequence getUpdateTimeText(AnnotationItem item);

        CharSequence getAnnotatedText(AnnotationItem item);

        /** Null when the annotation has no attachments. */
        CharSequence getAttachmentsText(AnnotationItem item);

        int getItemColor(AnnotationItem item);

        int getIconRes(AnnotationItem item);

        /**
         * isFilterApplied is true whenever the filter is anything other than ALL.
         */
        CharSequence getEmptyText(boolean isFilterApplied);

        /**
         * Each annotation row's bind call gets whether this is null.
         */
        String getSessionId();

        void onAnnotationClick(AnnotationItem item);

        void onAnnotationOpen(AnnotationItem item);

        void confirmDeleteAnnotation(String itemUuid);

        void onPickGroup(List<String> selectedGroups, String forAnnotationUuid);
    }

    /**
     * Handles taps on group headers.
     */
    public interface GroupItemListener {

        void onGroupSelected(Group group);

        void showGroupMenu(Group group, View anchor);
    }
}
