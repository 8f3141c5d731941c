package de.welralia.lookup.ui.fragment.pageshare;

import static java.util.Objects.requireNonNull;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import de.welralia.lookup.App;

import unnamed.ErrorInfo;
import unnamed.ShareApi;
import unnamed.StateLiveData;

/**
 * ViewModel that asynchronously requests the share text of the specified page from the share API.
 * <p>
 * Upon calling {@link #requestShare()}, the ViewModel will emit a loading state. Once a response
 * arrives or an error occurs, the ViewModel will emit a new state.
 */
class PageShareViewModel extends ViewModel {

	private final long versionId;

	/**
	 * Index of the page, 0-based so 0 is the first page.
	 */
	private final int pageIndex;
	private final StateLiveData<UiState> state;
	private ShareApi.ShareListener listener;
	private Handler handler;

	/**
	 * @param versionId ID of the shared document version.
	 * @param pageIndex Index of the page, 0-based so 0 is the first page.
	 */
	PageShareViewModel(long versionId, int pageIndex) {
		// The listener handles only the first reply for this page and then removes itself.
		this.state = new StateLiveData<>();
		this.listener = new ShareApi.ShareListener() {

			@Override
			public void onShareText(long id, int page, String text) {
				// Replies for other documents or pages are ignored. The API uses 1-based page
				// numbers, so pageIndex 0 matches page 1.
				if (isCurrent(id, page)) {
					// setValue must run on the main thread, so the result is posted there. The
					// listener is removed right after, so later replies are dropped.
					post(() -> postShareText(text));
					unregisterListener();
				}
			}

			@Override
			public void onShareError(long id, int page, ErrorInfo error) {
				if (isCurrent(id, page)) {
					post(() -> postError(error));
					unregisterListener();
				}
			}

			/**
			 * Updates the view state with the given share text.
			 */
			private void postShareText(String text) {
				state.setValue(new UiState(false, text, null));
			}

			/**
			 * Updates the view state with the error that occurred.
			 */
			private void postError(ErrorInfo error) {
				state.setValue(new UiState(false, null, error));
			}
		};

		this.handler = new Handler(Looper.getMainLooper());

		this.versionId = versionId;
		this.pageIndex = pageIndex;

		// Starts idle, so the dialog can tell that no request has been made yet.
		state.setValue(new UiState(false, null, null));
	}

	// --------------------------------------
	// Implementation
	// --------------------------------------

	/**
	 * Checks if the given input ids equal the current page IDs stored in the view model.
	 *
	 * @return true if the IDs match, false otherwise
	 */
	private boolean isCurrent(long versionId, int page) {
		// The API page number is one above pageIndex. For example, pageIndex 4 matches page 5.
		return versionId == this.versionId
			&& page == this.pageIndex + 1;
	}

	/**
	 * Runs the given {@link Runnable} on the main thread.
	 */
	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * Registers itself as a {@link ShareApi.ShareListener}
	 */
	private void registerListener() {
		App.getShareApi().addListener(listener);
	}

	/**
	 * Unregisters itself as a {@link ShareApi.ShareListener}
	 */
	private void unregisterListener() {
		App.getShareApi().removeListener(listener);
	}

	/** Returns the share API used by the app */
	private ShareApi getApi() {
		return App.getShareApi();
	}

	// --------------------------------------
	// Interface
	// --------------------------------------

	public LiveData<UiState> getState() {
		return state;
	}

	@NonNull
	UiState getCurrentState() {
		return requireNonNull(state.getValue());
	}

	// --------------------------------------
	// Overrides
	// --------------------------------------

	@Override
	protected void onCleared() {
		// Removing the listener here drops the share API's reference to this view model.
		unregisterListener();
	}

	// --------------------------------------
	// Public
	// --------------------------------------

	/**
	 * Request the sharing text from the share API for the page specified in the ViewModel.
	 */
	void requestShare() {
		// The listener is registered before the request so a fast reply is not missed. The state
		// is set with setValue, so call this on the main thread.
		this.registerListener();
		this.getApi().requestShare(versionId, pageIndex + 1);
		this.state.setValue(new UiState(true, null, null));
	}

	// --------------------------------------
	// Types
	// --------------------------------------

	public static class UiState {

		final boolean loading;
		final ErrorInfo error;
		final String shareText;

		private UiState(boolean loading, String shareText, ErrorInfo error) {
			this.loading = loading;
			this.shareText = shareText;
			this.error = error;
		}

		/**
		 * Whether the state is the initial idle state.
		 */
		boolean isIdle() {
			// Idle means not loading, with no text and no error, as set by the constructor.
			return !loading
				&& shareText == null
				&& error == null;
		}
	}
}
