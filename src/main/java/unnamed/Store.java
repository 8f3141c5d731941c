/*
 * Links BillingStore and ShopManager. Any unacknowledged purchase is offered as a PendingPurchase.
 * Acknowledging or refreshing pushes the store's owned ids into the shop, which then tells its
 * listeners.
 */
package unnamed;

import de.welralia.lookup.App;

import billing.BillingStore;

/**
 * The app store's purchases as the app keeps them: a purchase waiting to be completed, the list of
 * owned products, and receipts not yet sent to the server.
 */
public class Store {

    /** A purchase that the store reported but the app has not completed yet. */
    public interface PendingPurchase {
        void process();
    }

    /** The purchase waiting to be completed, or null. */
    public PendingPurchase getPendingPurchase() {
        String productId = BillingStore.getUnacknowledgedPurchase();
        if (productId == null) {
            return null;
        }
        // Each call returns a new object bound to the product id read just now; process
        // acknowledges it and then reloads ownership into the shop.
        return () -> {
            BillingStore.acknowledge(productId);
            refreshPurchases();
        };
    }

    /** Asks the store again for the owned products. */
    public void refreshPurchases() {
        // Goes through the App's ShopManager, so its listeners are told on the main thread.
        App.getShop().setPurchases(BillingStore.queryPurchases());
    }

    /** Sends the receipts not yet sent to the server. */
    public void flush() {
        // The store issues no receipts, so none are kept to send.
    }
}
