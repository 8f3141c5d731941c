/*
 * Creates VersionPurchaseViewModel for a fixed id together with the SavedStateHandle that the
 * saved-state factory base class supplies. The productId field holds the id the view model treats
 * as its version id.
 */
package de.welralia.lookup.ui.fragment.purchase;

import android.os.Bundle;

import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import androidx.savedstate.SavedStateRegistryOwner;

class VersionViewModelFactory extends AbstractSavedStateViewModelFactory {
    private final long productId;

    VersionViewModelFactory(long productId, SavedStateRegistryOwner owner, Bundle defaultArgs) {
        super(owner, defaultArgs);
        this.productId = productId;
    }

    @Override
    protected <T extends ViewModel> T create(String key, Class<T> modelClass, SavedStateHandle handle) {
        // Rejects any requested class that VersionPurchaseViewModel cannot be assigned to, so the
        // unchecked cast below returns the requested type.
        if (!modelClass.isAssignableFrom(VersionPurchaseViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return (T) new VersionPurchaseViewModel(productId, handle);
    }
}
