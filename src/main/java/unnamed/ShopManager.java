/*
 * Keeps the shop state in three concurrent collections: products per version from the server,
 * store details per lowercased product id, and the set of owned product ids. queryProducts fills
 * all three inside a Single that does its work only when subscribed. setPurchases is called from
 * that Single and from Store; it replaces the owned set and notifies listeners on the main thread.
 * getPrice, getTitle, getDescription and isPurchased only read what was loaded before, so they
 * give null or false until a query has run.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.ShopProduct;

import de.welralia.lookup.App;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import billing.BillingStore;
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
    /**
     * Keyed by version id; each query replaces that version's whole list.
     */
    private final Map<Long, List<ShopProduct>> products = new ConcurrentHashMap<>();
    /**
     * Keyed by the lowercased product id, so the getters below must be passed the id in lower
     * case. Products the store does not know are left out, and the getters give null for them.
     */
    private final Map<String, BillingStore.Product> details = new ConcurrentHashMap<>();
    private final Set<String> purchased = ConcurrentHashMap.newKeySet();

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
        return Single.fromCallable(() -> {
            // When offline, the Single fails with an ErrorInfo before any server call, and data
            // loaded earlier stays in place.
            if (!App.isOnline()) {
                throw new ErrorInfo("offline");
            }
            JsonObject body = new JsonObject();
            body.addProperty("versionId", versionId);
            JsonObject answer = RequestBuilder.send("shop", "products", body);
            List<ShopProduct> list = Arrays.asList(new Gson().fromJson(answer.get("products"), ShopProduct[].class));
            for (ShopProduct product : list) {
                // Lowercased with the default locale, both for the store lookup and as the key in
                // details.
                String productId = product.getAppleProductId().toLowerCase();
                BillingStore.Product storeProduct = BillingStore.getProduct(productId);
                if (storeProduct != null) {
                    details.put(productId, storeProduct);
                }
            }
            products.put(versionId, list);
            // Ownership is read again from the store on every query, which also fires the
            // listeners.
            setPurchases(BillingStore.queryPurchases());
            return new ProductQueryResult();
        });
    }

    /** The version's products, or null when none are loaded. */
    public List<ShopProduct> getProducts(long versionId) {
        return products.get(versionId);
    }

    /** The store's price text for the product, or null when the store has none. */
    public String getPrice(String productId) {
        BillingStore.Product product = details.get(productId);
        return product != null ? product.price : null;
    }

    /** The store's title of the product, or null when the store has none. */
    public String getTitle(String productId) {
        BillingStore.Product product = details.get(productId);
        return product != null ? product.title : null;
    }

    public String getDescription(String productId) {
        BillingStore.Product product = details.get(productId);
        return product != null ? product.description : null;
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /** Takes the store's owned product ids and tells the listeners on the main thread. */
    void setPurchases(Collection<String> productIds) {
        // retainAll followed by addAll makes the set equal to productIds without clearing it
        // first, so ids owned both before and after stay in the set throughout.
        purchased.retainAll(productIds);
        purchased.addAll(productIds);
        // Posted to the main looper so listeners may touch views even when the query ran on a
        // background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onShopChanged();
            }
        });
    }

    /** Starts the store's purchase flow for the product over the given activity. */
    public void purchase(Activity activity, String productId) {
        // A completed flow shows up among the store's purchases.
        if (BillingStore.launchPurchaseFlow(productId)) {
            App.getStore().refreshPurchases();
        }
    }
}
