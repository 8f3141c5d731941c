/*
 * Shows a fixed add row at position 0, then one row per category, so a row's adapter position is
 * its list index + 1 everywhere. The adapter keeps its own copy of the categories and a set of
 * checked ids, seeded from the document's categories. A check box change updates that set before
 * the listener hears of it. The copy changes only through removeCategory, addCategory and
 * renameCategory, each of which notifies its row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Category;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The categories with a check box each (checked: the document is in it), an edit and a delete
 * button, and a first row that asks for a new category.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every click on a row goes to these methods; the only state the adapter keeps for itself is
     * which categories are checked.
     */
    public interface CategoryAdapterListener {
        void onAddRequested();

        void onEditRequested(Category category);

        void onDeleteRequested(Category category);

        void onCategoryChecked(Category category, boolean checked);
    }

    private static final int TYPE_ADD = 0;
    private static final int TYPE_CATEGORY = 1;

    private final List<Category> categories;
    /**
     * Ids of the checked categories; keying by id keeps the state valid across rebinding and
     * renaming.
     */
    private final Set<Long> checked = new HashSet<>();
    private final CategoryAdapterListener listener;

    public CategoryAdapter(List<Category> categories, List<Category> documentCategories, CategoryAdapterListener listener) {
        // Copied, so removals here leave the caller's list untouched.
        this.categories = new ArrayList<>(categories);
        for (Category category : documentCategories) {
            checked.add(category.getId());
        }
        this.listener = listener;
    }

    public void removeCategory(long categoryId) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == categoryId) {
                categories.remove(i);
                checked.remove(categoryId);
                // Row 0 is the add row: the category at list index 2 sits at row 3.
                notifyItemRemoved(i + 1);
                return;
            }
        }
    }

    public void addCategory(Category category, boolean isChecked) {
        categories.add(category);
        if (isChecked) {
            checked.add(category.getId());
        }
        // After the add, the new category's index is size - 1, so its row is size; with three
        // categories the new one is row 3.
        notifyItemInserted(categories.size());
    }

    /** The category with this name, ignoring case, or null. */
    public Category findByName(String name) {
        for (Category category : categories) {
            // The first match wins.
            if (category.getName().equalsIgnoreCase(name)) return category;
        }
        return null;
    }

    /** Renames the listed category and returns it; null when it is not listed. */
    public Category renameCategory(long categoryId, String name) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.getId() == categoryId) {
                category.setName(name);
                notifyItemChanged(i + 1);
                return category;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_ADD : TYPE_CATEGORY;
    }

    @Override
    public int getItemCount() {
        // One more row than there are categories, for the add row; an empty list still shows it.
        return categories.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ADD ? R.layout.list_item_category_add : R.layout.list_item_category;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; views are looked
        // up by id on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            view.setOnClickListener(v -> listener.onAddRequested());
            return;
        }
        Category category = categories.get(position - 1);
        CheckBox check = view.findViewById(R.id.list_item_category_check);
        // Clear the old listener first: a recycled row's listener belongs to another category and
        // would fire on setChecked, changing that category's checked state and notifying the
        // listener.
        check.setOnCheckedChangeListener(null);
        check.setText(category.getName());
        check.setChecked(checked.contains(category.getId()));
        // The lambda captures this row's category, so a toggle updates the set under its id before
        // it is reported.
        check.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                checked.add(category.getId());
            } else {
                checked.remove(category.getId());
            }
            listener.onCategoryChecked(category, isChecked);
        });
        view.findViewById(R.id.list_item_category_edit).setOnClickListener(v -> listener.onEditRequested(category));
        view.findViewById(R.id.list_item_category_delete).setOnClickListener(v -> listener.onDeleteRequested(category));
    }
}
