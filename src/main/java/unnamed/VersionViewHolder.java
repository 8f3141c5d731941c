/*
 * Binds one version row of a RecyclerView and turns taps into Callback calls. The adapter keeps
 * the state. bind copies texts, the cover and button states into the views, and onClick reports
 * which child was tapped together with the row's current adapter position. The row and each
 * clickable child share this one listener, and views are told apart by identity. A selection
 * appears only after the adapter calls bind again with isSelected true.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

/**
 * One row of the version chooser: the cover opens, the load button downloads, a tap on the row
 * selects it, and the selected row shows delete. The print button reports onPreviewClicked.
 */
public class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Every method receives getAdapterPosition read at tap time, so the index still holds after
     * rows above were inserted or moved.
     */
    public interface Callback {
        void onDeleteClicked(int position);

        void onOpenClicked(int position);

        void onBuyClicked(int position);

        void onPreviewClicked(int position);

        void onDownloadClicked(int position);

        void onCancelClicked(int position);

        void onDetailsClicked(int position);

        boolean toggleSelection(int position);
    }

    private final Callback callback;
    private final ImageView cover;
    private final TextView title;
    private final TextView info;
    private final TextView buy;
    private final TextView load;
    private final ImageView print;
    private final ImageView desk;
    private final ImageView details;
    private final TextView delete;

    public VersionViewHolder(View view, Callback callback) {
        super(view);
        this.callback = callback;
        cover = view.findViewById(R.id.list_item_version_library_cover);
        title = view.findViewById(R.id.list_item_version_library_title);
        info = view.findViewById(R.id.list_item_version_library_info);
        buy = view.findViewById(R.id.list_item_version_library_buy);
        load = view.findViewById(R.id.list_item_version_library_load);
        print = view.findViewById(R.id.list_item_version_library_print);
        desk = view.findViewById(R.id.list_item_version_library_desk);
        details = view.findViewById(R.id.list_item_version_library_details);
        delete = view.findViewById(R.id.list_item_version_library_delete);
        // The row listens as well, so a tap on title, info or desk, which have no listener of
        // their own, reaches the row and toggles selection.
        view.setOnClickListener(this);
        cover.setOnClickListener(this);
        delete.setOnClickListener(this);
        buy.setOnClickListener(this);
        load.setOnClickListener(this);
        print.setOnClickListener(this);
        details.setOnClickListener(this);
    }

    /** A 0 text resource, or a null load text, hides that button. */
    public void bind(String title, String info, String coverPath, int buyResId, int buyBackgroundResId, String loadText,
                     int loadBackgroundResId, boolean showPrintShop, boolean showDesk, boolean checkOnDesk,
                     boolean isSelected, boolean showDelete) {
        this.title.setText(title);
        this.info.setText(info);
        ImageLoader.load(coverPath, cover);
        // Each bind sets visibility in both directions because holders are recycled: a row that
        // showed buy for one version must hide it for the next.
        buy.setVisibility(buyResId != 0 ? View.VISIBLE : View.GONE);
        // Text and background are applied only when the button shows, since setText(0) would throw
        // for a missing resource.
        if (buyResId != 0) {
            buy.setText(buyResId);
            buy.setBackgroundResource(buyBackgroundResId);
        }
        // TextUtils.isEmpty hides load for an empty string as well as for null. The text and
        // background are still applied, and setBackgroundResource(0) clears the background.
        load.setVisibility(!TextUtils.isEmpty(loadText) ? View.VISIBLE : View.GONE);
        load.setText(loadText);
        load.setBackgroundResource(loadBackgroundResId);
        print.setVisibility(showPrintShop ? View.VISIBLE : View.GONE);
        desk.setVisibility(showDesk ? View.VISIBLE : View.GONE);
        // The selected state lets a state-list drawable on desk show whether the version is on the
        // desk.
        desk.setSelected(checkOnDesk);
        // The activated state lets the row's background mark the selection.
        itemView.setActivated(isSelected);
        // Delete needs both flags. For example, showDelete true with isSelected false keeps it
        // hidden.
        delete.setVisibility(showDelete && isSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION means the row is being removed, or the adapter changed before a new layout,
        // so the tap is dropped rather than sent with a wrong index.
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        if (v == buy) {
            callback.onBuyClicked(position);
        } else if (v == cover) {
            callback.onOpenClicked(position);
        } else if (v == load) {
            callback.onDownloadClicked(position);
        } else if (v == delete) {
            callback.onDeleteClicked(position);
        } else if (v == print) {
            callback.onPreviewClicked(position);
        } else if (v == details) {
            callback.onDetailsClicked(position);
        } else {
            callback.toggleSelection(position);
        }
    }
}
