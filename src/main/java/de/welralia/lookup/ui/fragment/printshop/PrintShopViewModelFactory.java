/*
 * Creates PrintShopViewModel instances with a fixed version id and the SavedStateHandle supplied
 * by the saved-state factory base, which ties the ViewModel's state to the owner given at
 * construction. Any other requested class is rejected with IllegalArgumentException.
 */
package de.welralia.lookup.ui.fragment.printshop;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import androidx.savedstate.SavedStateRegistryOwner;

class PrintShopViewModelFactory extends AbstractSavedStateViewModelFactory {

	private final long versionId;

	PrintShopViewModelFactory(long versionId, SavedStateRegistryOwner owner, Bundle defaultArgs) {
		super(owner, defaultArgs);
		this.versionId = versionId;
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	protected <T extends ViewModel> T create(@NonNull String key,
	                                    @NonNull Class<T> modelClass,
	                                    @NonNull SavedStateHandle savedStateHandle) {

		// isAssignableFrom also accepts requests for a supertype such as ViewModel itself.
		if (modelClass.isAssignableFrom(PrintShopViewModel.class)) {
			return (T) new PrintShopViewModel(versionId, savedStateHandle);
		}

		throw new IllegalArgumentException("Unknown ViewModel class");
	}
}
