/*
 * Inflates one item_product row per ProductItem and binds it with the store's title and
 * description. A buy tap comes back through onBuyClick with the holder's adapter position, which
 * is mapped to the item's product id and given to the Listener. setItems replaces the whole list
 * at once.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;

import java.util.Collections;
import java.util.List;

/**
 * The shop products of a version, one ProductViewHolder row each. Tapping a row's buy button
 * reports the product id, lower-cased as the shop keeps it.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductViewHolder> implements ProductViewHolder.OnBuyClickListener {

    public interface Listener {
        void onProductClick(String productId);
    }

    private final Listener listener;
    private List<ProductItem> items = Collections.emptyList();

    public ProductListAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The given list is kept as it is, not copied. Every row is rebound, because
     * notifyDataSetChanged carries no details of what changed.
     */
    public void setItems(List<ProductItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductItem item = items.get(position);
        // Title and description come from the store's product details; a product that the store
        // does not list shows its id.
        String productId = item.product.getAppleProductId().toLowerCase();
        // The lookup uses the lower-cased id, but the fallback title shows the id as the product
        // has it: for example, Pro_Pack is looked up as pro_pack and shown as Pro_Pack.
        String title = App.getShop().getTitle(productId);
        holder.bind(title != null ? title : item.product.getAppleProductId(), App.getShop().getDescription(productId), item.owned, item.price);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBuyClick(int adapterPosition) {
        // NO_POSITION comes when the row is being removed or the data changed after the last
        // layout. Such a tap is dropped so that it does not hit a wrong item or an index outside
        // the list.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onProductClick(items.get(adapterPosition).product.getAppleProductId().toLowerCase());
    }
}
