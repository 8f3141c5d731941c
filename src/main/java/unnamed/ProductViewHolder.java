/*
 * Holds the views of one product row in a RecyclerView and shows its title, description and a buy
 * button whose label and state depend on ownership and price. Taps on that button go to an
 * OnBuyClickListener with the row's current adapter position.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView buyButton;
    private final OnBuyClickListener listener;


    public ProductViewHolder(View itemView, OnBuyClickListener listener) {
        super(itemView);
        this.listener = listener;
        titleView = itemView.findViewById(R.id.item_product_title);
        descriptionView = itemView.findViewById(R.id.item_product_description);
        buyButton = itemView.findViewById(R.id.item_product_buy);
        buyButton.setOnClickListener(this);

    }

    /**
     * Ownership wins over price: an owned product shows the owned label, and an unowned one with a
     * null price shows the coming-soon label. Both cases disable the button and dim it to half
     * alpha, and only a known price enables it at full opacity.
     */
    public void bind(String title, String description, boolean isOwner, String price) {
        titleView.setText(title);
        descriptionView.setText(description);
        Resources resources = buyButton.getResources();
        float alpha;
        if (isOwner) {
            buyButton.setText(resources.getString(R.string.purchase_owned));
            buyButton.setEnabled(false);
            alpha = 0.5f;
        } else if (price != null) {
            buyButton.setText(price);
            buyButton.setEnabled(true);
            alpha = 1;
        } else {
            buyButton.setText(resources.getString(R.string.purchase_coming_soon));
            buyButton.setEnabled(false);
            alpha = 0.5f;
        }
        buyButton.setAlpha(alpha);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.item_product_buy) {
            listener.onBuyClick(getBindingAdapterPosition());
        }
    }

    public interface OnBuyClickListener {
        void onBuyClick(int adapterPosition);
    }
}
