/*
 * Binds one annotation row in a RecyclerView list and forwards its clicks to a Listener. The
 * constructor looks up the child views once and makes this holder the click handler for the row,
 * the delete control, the attachments label and the group button. bind then fills those views for
 * the current item. onClick maps the clicked view's id to one Listener method and passes the
 * holder's adapter position, so the listener can tell which item was hit.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

public class AnnotationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView dateView;
    private TextView pageView;
    private TextView textView;
    private View deleteView;
    private TextView attachmentsView;
    private TextView groupSublabelView;
    private View groupButtonView;


    /**
     * May be null; onClick then drops every click.
     */
    private Listener listener;

    public AnnotationViewHolder(View view, Listener listener) {
        super(view);
        // Root clicks are only dispatched if the row view carries the id annotations_item_root,
        // because onClick matches on that id.
        view.setOnClickListener(this);
        dateView = view.findViewById(R.id.item_annotation_date);
        pageView = view.findViewById(R.id.item_annotation_page);
        textView = view.findViewById(R.id.item_annotation_text);
        deleteView = view.findViewById(R.id.item_annotation_delete);
        deleteView.setOnClickListener(this);
        attachmentsView = view.findViewById(R.id.item_annotation_attachments);
        attachmentsView.setOnClickListener(this);
        groupSublabelView = view.findViewById(R.id.item_annotation_group_sublabel);
        groupButtonView = view.findViewById(R.id.item_annotation_group_button);
        groupButtonView.setOnClickListener(this);
        this.listener = listener;
    }

    public void bind(CharSequence pageText, CharSequence dateText, int dateResId, CharSequence text, int attachmentResId, CharSequence attachmentText, boolean groupChild, CharSequence groupLabel, boolean enabled) {
        pageView.setText(pageText);
        dateView.setText(dateText);
        // A resource id of 0 leaves the date without a leading icon; attachmentResId below works
        // the same way.
        dateView.setCompoundDrawablesWithIntrinsicBounds(dateResId, 0, 0, 0);
        textView.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so the attachments label disappears for
        // either.
        attachmentsView.setVisibility(TextUtils.isEmpty(attachmentText) ? View.GONE : View.VISIBLE);
        attachmentsView.setText(attachmentText);
        attachmentsView.setCompoundDrawablesWithIntrinsicBounds(attachmentResId, 0, 0, 0);
        // The sublabel shows only for group children.
        groupSublabelView.setVisibility(groupChild ? View.VISIBLE : View.GONE);
        groupSublabelView.setText(groupLabel);
        // Only the delete and group actions are switched off; the row and the attachments label
        // stay clickable.
        deleteView.setEnabled(enabled);
        groupButtonView.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.annotations_item_root:
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the item was removed
                // while a layout is pending, so listeners should check it.
                listener.onRootClick(getAdapterPosition());
                break;
            case R.id.item_annotation_delete:
                listener.onDeleteClick(getAdapterPosition());
                break;
            case R.id.item_annotation_attachments:
                listener.onAttachmentsClick(getAdapterPosition());
                break;
            case R.id.item_annotation_group_button:
                listener.onGroupButtonClick(getAdapterPosition());
                break;
        }
    }

    public interface Listener {
        void onRootClick(int position);

        void onDeleteClick(int position);

        void onAttachmentsClick(int position);

        void onGroupButtonClick(int position);
    }
}
