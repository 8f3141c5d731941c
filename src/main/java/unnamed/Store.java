package unnamed;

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
        // TODO(purchase): the purchase that the store reported while the app was away.
        return null;
    }

    /** Asks the store again for the owned products. */
    public void refreshPurchases() {
        // TODO(purchase): query the store's purchases.
    }

    /** Sends the receipts not yet sent to the server. */
    public void flush() {
        // TODO(purchase): send the kept receipts.
    }
}
