// Stand-in for the app store's billing service, which cannot be had here. It answers "unpaid": it
// knows the details and prices of the products it sells, its purchase flow takes no payment and
// completes nothing, and it holds only the purchases that a test records itself.
package billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingStore {

    /** A product's details as the store lists them. */
    public static final class Product {
        public final String title;
        public final String description;
        public final String price;

        Product(String title, String description, String price) {
            this.title = title;
            this.description = description;
            this.price = price;
        }
    }

    private static final Map<String, Product> PRODUCTS = Map.of(
            "lookup.version.2001", new Product("Fire Safety Handbook 2023", "The 2023 edition", "€24.99"),
            "lookup.version.2002", new Product("Fire Safety Handbook 2024", "The 2024 edition", "€29.99"),
            "lookup.version.2003", new Product("Building Code Supplement 12", "The twelfth supplement", "€9.99"));

    /** Product id → acknowledged by the app. */
    private static final Map<String, Boolean> purchases = new ConcurrentHashMap<>();
    private static final List<String> flows = new ArrayList<>();

    private BillingStore() {
    }

    /** The store's details of the product, or null when the store does not sell it. */
    public static Product getProduct(String productId) {
        return PRODUCTS.get(productId);
    }

    /** The purchase flow: no payment is taken here, so it always ends unpaid. */
    public static synchronized boolean launchPurchaseFlow(String productId) {
        flows.add(productId);
        return false;
    }

    /** The product ids whose purchase flow was started, in order. */
    public static synchronized List<String> getPurchaseFlows() {
        return new ArrayList<>(flows);
    }

    public static Set<String> queryPurchases() {
        return Set.copyOf(purchases.keySet());
    }

    /** A purchase that the app has not acknowledged yet, or null. */
    public static String getUnacknowledgedPurchase() {
        for (Map.Entry<String, Boolean> purchase : purchases.entrySet()) {
            if (!purchase.getValue()) return purchase.getKey();
        }
        return null;
    }

    public static void acknowledge(String productId) {
        purchases.replace(productId, true);
    }

    /** For tests only: a purchase as the store would report it after a payment. */
    public static synchronized void recordPurchase(String productId) {
        purchases.put(productId, false);
    }

    /** For tests only: forgets the purchases and flows of an earlier test. */
    public static synchronized void reset() {
        purchases.clear();
        flows.clear();
    }
}
