/*
 * Opens the store on a fragment manager, optionally filtered by search text.
 */
package unnamed;

import androidx.fragment.app.FragmentManager;

/**
 * Opens the store, where documents are searched and bought.
 */
public interface StoreProvider {
    void show(FragmentManager fragmentManager, boolean purchaseOnly, String searchText);
}
