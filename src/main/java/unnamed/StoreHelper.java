package unnamed;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/**
 * The library screen's way into the store.
 */
public class StoreHelper implements StoreProvider {
    private final Store store;
    private final Activity activity;

    public StoreHelper(Store store, Activity activity) {
        this.store = store;
        this.activity = activity;
    }

    @Override
    public void show(FragmentManager fragmentManager, boolean purchaseOnly, String searchText) {
        // TODO(shop): show the store's search and purchase dialog.
    }
}
