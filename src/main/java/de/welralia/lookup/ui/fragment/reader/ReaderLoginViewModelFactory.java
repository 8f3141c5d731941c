/*
 * Builds ReaderLoginViewModel with the SavedStateHandle that the saved-state factory base class
 * creates for the owner, so the login mode survives recreation.
 */
package de.welralia.lookup.ui.fragment.reader;

import android.os.Bundle;

import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import androidx.savedstate.SavedStateRegistryOwner;

class ReaderLoginViewModelFactory extends AbstractSavedStateViewModelFactory {
    ReaderLoginViewModelFactory(SavedStateRegistryOwner owner, Bundle defaultArgs) {
        super(owner, defaultArgs);
    }

    @Override
    protected <T extends ViewModel> T create(String key, Class<T> modelClass, SavedStateHandle handle) {
        // Rejects any requested class that ReaderLoginViewModel cannot be assigned to, so the
        // unchecked cast below returns the requested type.
        if (!modelClass.isAssignableFrom(ReaderLoginViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return (T) new ReaderLoginViewModel(handle);
    }
}
