/*
 * Shows a single header row inside a RecyclerView by inflating one layout and handing its views to
 * a Binder. initViews runs once for each created view holder, so view lookups can be cached there,
 * while bind runs on every bind so the row shows current data.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-row adapter for a header above a list: the binder looks up the row's views once and fills
 * them on each bind.
 */
public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Binder {
        void initViews(View view);

        void bind(View view);
    }

    private final int layoutRes;
    private final Binder binder;

    public HeaderAdapter(int layoutRes, Binder binder) {
        this.layoutRes = layoutRes;
        this.binder = binder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        binder.initViews(view);
        // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract and the
        // row needs no fields of its own.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        binder.bind(holder.itemView);
    }

    @Override
    public int getItemCount() {
        // Always one row, so position is always 0 and the only item is the header.
        return 1;
    }
}
