/*
 * Binds one check box per group and keeps its own copy of the checked uuids, which every toggle
 * updates. Callers read the result through getCheckedGroups once the user is done.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation groups as a list of check boxes; the personal group shows under its own name.
 */
public class AnnotationGroupAdapter extends RecyclerView.Adapter<AnnotationGroupAdapter.Holder> {
    private final List<Group> groups;
    private final List<String> checkedGroups;
    private final String personalName;

    public AnnotationGroupAdapter(List<Group> groups, List<String> checkedGroups, String personalName) {
        this.groups = groups;
        // Copied so that toggles never change the caller's list.
        this.checkedGroups = new ArrayList<>(checkedGroups);
        this.personalName = personalName;
    }

    /** The uuids of the checked groups. */
    public List<String> getCheckedGroups() {
        // The live list, not a copy; later toggles keep changing it.
        return checkedGroups;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_annotation_group, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Group group = groups.get(position);
        // A recycled holder still carries the previous group's listener. It is cleared before
        // setChecked, because setChecked would otherwise fire it and change the wrong group.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(group.isPersonal() ? personalName : group.getName());
        holder.checkBox.setChecked(checkedGroups.contains(group.getUuid()));
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            // Removing first keeps each uuid at most once, whether the box is checked or
            // unchecked.
            checkedGroups.remove(group.getUuid());
            if (checked) {
                checkedGroups.add(group.getUuid());
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        Holder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.item_annotation_group_checkbox);
        }
    }
}
