/*
 * Puts the same spacing on all four sides of every item, so two neighbours sit twice the spacing
 * apart, while headers get none; the adapter decides which positions are headers.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

/**
 * Spaces the library's items; headers keep the full row.
 */
public class LibraryItemDecoration extends RecyclerView.ItemDecoration {
    private final LibraryAdapter adapter;
    private final int spacing;

    public LibraryItemDecoration(RecyclerView recyclerView, LibraryAdapter adapter) {
        this.adapter = adapter;
        // Read once; a change of resources needs a new decoration.
        this.spacing = recyclerView.getResources().getDimensionPixelSize(R.dimen.library_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION is checked first, so a view being removed gets no offset and isHeader is
        // never asked for -1.
        if (position == RecyclerView.NO_POSITION || adapter.isHeader(position)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }
}
