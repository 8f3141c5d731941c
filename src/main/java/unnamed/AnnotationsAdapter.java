package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.ui.fragment.AnnotationsFragment.AnnotationFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations of a version, as a list (mode 101) or as a tree under their groups (mode 102),
 * filtered by kind. Annotation rows use AnnotationViewHolder.
 */
public class AnnotationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AnnotationViewHolder.Listener {
    private static final int VIEW_TYPE_ANNOTATION = 0;
    private static final int VIEW_TYPE_EMPTY = 1;

    private final AnnotationItemListener itemListener;
    private final GroupItemListener groupListener;
    private List<Annotation2> annotations = new ArrayList<>();
    private List<Group> groups = new ArrayList<>();
    private String personalName;
    private int mode = 101;
    private AnnotationFilter filter = AnnotationFilter.getDefault();

    public AnnotationsAdapter(AnnotationItemListener itemListener, GroupItemListener groupListener) {
        this.itemListener = itemListener;
        this.groupListener = groupListener;
    }

    public void setData(List<Annotation2> annotations, List<Group> groups, String personalName, int mode,
            AnnotationFilter filter, Bundle savedState) {
        this.annotations = new ArrayList<>(annotations);
        this.groups = new ArrayList<>(groups);
        this.personalName = personalName;
        this.mode = mode;
        this.filter = filter;
        // TODO(annotations): restore the expanded groups from savedState
        notifyDataSetChanged();
    }

    public void saveState(Bundle outState) {
        // TODO(annotations): save the expanded groups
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
        // TODO(annotations): keep the tree's expanded groups where they are
    }

    public void addGroup(Group group) {
        groups.add(group);
        notifyDataSetChanged();
    }

    public void removeAnnotation(String uuid) {
        annotations.removeIf(item -> item.getAnnotation().getUuid().equals(uuid));
        notifyDataSetChanged();
    }

    /** Puts the annotation into the groups; returns it, or null if the adapter has none with this uuid. */
    public Annotation setAnnotationGroups(String annotationUuid, List<String> groupUuids) {
        // TODO(annotations): record the annotation's groups
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_EMPTY) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_annotation, parent, false);
        return new AnnotationViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // TODO(annotations): bind the group rows of the tree
        if (annotations.isEmpty()) {
            ((TextView) holder.itemView).setText(itemListener.getEmptyText(filter != AnnotationFilter.ALL));
            return;
        }
        Annotation2 item = annotations.get(position);
        ((AnnotationViewHolder) holder).bind(itemListener.getPageText(item), itemListener.getUpdateTimeText(item),
                itemListener.getIconRes(item), itemListener.getAnnotatedText(item), 0,
                itemListener.getAttachmentsText(item), false, null, itemListener.getSessionId() == null);
    }

    @Override
    public int getItemViewType(int position) {
        return annotations.isEmpty() ? VIEW_TYPE_EMPTY : VIEW_TYPE_ANNOTATION;
    }

    @Override
    public int getItemCount() {
        // TODO(annotations): the rows of the tree (mode 102), and the filter
        return annotations.isEmpty() ? 1 : annotations.size();
    }

    @Override
    public void onRootClick(int position) {
        // TODO(annotations): open the annotation's page
    }

    @Override
    public void onDeleteClick(int position) {
        if (position != RecyclerView.NO_POSITION) {
            itemListener.confirmDeleteAnnotation(annotations.get(position).getAnnotation().getUuid());
        }
    }

    @Override
    public void onAttachmentsClick(int position) {
        // TODO(annotations): open the annotation's note and attachments
    }

    @Override
    public void onGroupButtonClick(int position) {
        // TODO(annotations): pick the annotation's groups
    }

    /**
     * Gives the rows their texts and handles taps on annotations.
     */
    public interface AnnotationItemListener {

        CharSequence getPageText(Annotation2 item);

        CharSequence getUpdateTimeText(Annotation2 item);

        CharSequence getAnnotatedText(Annotation2 item);

        /** Null when the annotation has no attachments. */
        CharSequence getAttachmentsText(Annotation2 item);

        int getItemColor(Annotation2 item);

        int getIconRes(Annotation2 item);

        CharSequence getEmptyText(boolean isFilterApplied);

        String getSessionId();

        void onAnnotationClick(Annotation2 item);

        void onAnnotationOpen(Annotation2 item);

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
