/*
 * Creates PageShareViewModel for ViewModelProvider with the version id and 0-based page index
 * fixed at construction.
 */
package de.welralia.lookup.ui.fragment.pageshare;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds PageShareViewModel for a version's page.
 */
class PageShareViewModelFactory implements ViewModelProvider.Factory {

	private final long versionId;
	private final int pageIndex;

	/** pageIndex is 0-based. */
	PageShareViewModelFactory(long versionId, int pageIndex) {
		this.versionId = versionId;
		this.pageIndex = pageIndex;
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
		// isAssignableFrom also accepts a superclass such as ViewModel itself; any other class
		// throws.
		if (modelClass.isAssignableFrom(PageShareViewModel.class)) {
			return (T) new PageShareViewModel(versionId, pageIndex);
		}
		throw new IllegalArgumentException("Unknown ViewModel class");
	}
}
