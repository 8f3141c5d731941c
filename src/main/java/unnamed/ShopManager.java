package unnamed;

import android.app.Activity;

import com.softproduct.mylbw.model.ShopProduct;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;

/**
 * The in-app shop: the products that the server lists for each version, with the app store's price
 * and ownership for each product id. The app store here is a stand-in that answers "unpaid".
 */
public class ShopManager {

    /** Told on the main thread whenever products, prices or purchases change. */
    public interface Listener {
        void onShopChanged();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads the version's products from the server and their prices and ownership from the store.
     */
    public Single<ProductQueryResult> queryProducts(long versionId) {
        // TODO(purchase): query the server's product list and the store; until then the query
        // never completes.
        return Single.never();
    }

    /** The version's products, or null when none are loaded. */
    public List<ShopProduct> getProducts(long versionId) {
        // TODO(purchase): products loaded by queryProducts.
        return null;
    }

    /** The store's price text for the product, or null when the store has none. */
    public String getPrice(String productId) {
        // TODO(purchase): the price from the store's product details.
        return null;
    }

    public boolean isPurchased(String productId) {
        // The store stand-in records no purchase: every product is unpaid.
        return false;
    }

    /** Starts the store's purchase flow for the product over the given activity. */
    public void purchase(Activity activity, String productId) {
        // TODO(purchase): start the store's purchase flow and send its receipt to the server.
    }
}
