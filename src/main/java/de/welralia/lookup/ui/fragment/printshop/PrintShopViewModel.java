package de.welralia.lookup.ui.fragment.printshop;

import static java.util.Objects.requireNonNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import unnamed.ErrorInfo;
import unnamed.PrintApi;
import androidx.lifecycle.MutableLiveData;

/**
 * ViewModel used for interaction with the print shop dialog.
 * <p>
 * The class acts as an intermediary between the {@link unnamed.PrintApi} and the UI components.
 * It facilitates the display of details for the specified version and initiates an order request.
 */
class PrintShopViewModel extends ViewModel {

	private final SavedStateHandle savedState;
	private final Handler handler;
	private final PrintApi.PrintListener listener;
	private final Document document;
	private final Version version;

	/**
	 * Creates a new PrintShopViewModel.
	 *
	 * @throws NullPointerException if either no document or version can be found for the given ID arguments
	 */
	PrintShopViewModel(long versionId, SavedStateHandle savedState) {
		super();

		handler = new Handler(Looper.getMainLooper());
		listener = new PrintApi.PrintListener() {
			@Override
			public void onFailure(long versionId, ErrorInfo failure) {
				// Replies for other versions are ignored.
				if (isCurrentVersion(versionId)) {
					post(() -> postFailure(failure));
				}
			}

			@Override
			public void onUrl(long versionId, String url) {
				if (isCurrentVersion(versionId)) {
					post(() -> postUrl(url));
				}
			}

			@Override
			public void onErrorDetails(long versionId, String message, String title) {
				if (isCurrentVersion(versionId)) {
					post(() -> postErrorDetails(message, title));
				}
			}

			@Override
			public void onPrice(long versionId, double price, String currency, String unit) {
				if (isCurrentVersion(versionId)) {
					PriceInfo priceInfo = new PriceInfo(price, currency, unit);
					post(() -> postPrice(priceInfo));
				}
			}

			private void postErrorDetails(String message, String title) {
				getMutableState().postValue(ViewState.error(message, title));
				// Error details, failures and URLs are final results and unregister the listener.
				// A price keeps it registered, because the URL comes only after an order.
				unregisterListener();
			}

			private void postFailure(ErrorInfo failure) {
				getMutableState().postValue(ViewState.error(failure.getMessage(), null));
				unregisterListener();
			}

			private void postUrl(String url) {
				// getPrice throws unless the current state holds a price, so a URL must follow a
				// price.
				PriceInfo currentPrice = getPrice();
				getMutableState().postValue(ViewState.withUrl(currentPrice, url));
				unregisterListener();
			}

			private void postPrice(PriceInfo price) {
				getMutableState().postValue(ViewState.withPrice(price));
			}
		};

		// The document is found through the version's document ID, so the version is loaded first.
		this.version = requireNonNull(App.getRepository().getVersion(versionId));
		this.document = requireNonNull(App.getRepository().getDocument(version.getDocumentId()));
		this.savedState = savedState;

		// A saved state exists only after recreation. A shown price, URL or error is reused; a
		// state still loading or ordered waited for an answer that went with the process, so the
		// version is fetched again.
		ViewState saved = savedState.get(ARG_STATE_VIEW);
		if (saved == null || saved.loading) {
			this.loadVersion();
		}
	}

	// --------------------------------------
	// Implementation
	// --------------------------------------

	/**
	 * Whether the given version ID matches the currently viewed version.
	 *
	 * @return true if the version is the current version, false otherwise
	 */
	private boolean isCurrentVersion(long versionId) {
		return versionId == version.getVersionId();
	}

	/**
	 * Runs a Runnable on the main thread
	 */
	private void post(Runnable runnable) {
		this.handler.post(runnable);
	}

	/**
	 * Registers the listener for printing events.
	 */
	private void registerListener() {
		App.getPrintApi().addListener(listener);
	}

	/**
	 * Unregisters the listener for printing events.
	 */
	private void unregisterListener() {
		App.getPrintApi().removeListener(listener);
	}

	/**
	 * @return the mutable state to update the ViewModel on error, loading, and URL
	 */
	private MutableLiveData<ViewState> getMutableState() {
		// The state lives in the SavedStateHandle under ARG_STATE_VIEW, so ViewState and PriceInfo
		// must stay Parcelable.
		return this.savedState.getLiveData(ARG_STATE_VIEW);
	}

	LiveData<ViewState> getState() {
		return getMutableState();
	}

	// --------------------------------------
	// Interface
	// --------------------------------------

	VersionInfo getVersionInfo() {
		return VersionInfo.of(version, document);
	}

	/**
	 * Places the print order for the version.
	 */
	void placeOrder() {
		// The ordered state keeps the current price, because onUrl reads it through getPrice.
		// Calling this before a price has arrived throws, before anything is ordered.
		PriceInfo currentPrice = getPrice();
		getMutableState().postValue(ViewState.ordered(currentPrice));

		App.getPrintApi().orderVersion(version.getVersionId(), null);
	}

	/**
	 * Loads the version's necessary information.
	 */
	void loadVersion() {
		// The listener is registered before fetching so an early reply is not missed.
		registerListener();
		App.getPrintApi().fetchVersion(version.getVersionId(), null);
		// postValue applies asynchronously on the main thread, so the state may still be the old
		// one directly after this call.
		getMutableState().postValue(ViewState.loadingState());
	}

	/**
	 * Returns the current price info
	 *
	 * @throws NullPointerException if the current state does not have price info
	 */
	@NonNull
	PriceInfo getPrice() {
		// Throws if no state has been set, or if the current state has no price, for example while
		// loading or after an error.
		ViewState currentState = requireNonNull(getMutableState().getValue());
		return requireNonNull(currentState.price);
	}

	// --------------------------------------
	// Overrides
	// --------------------------------------

	@Override
	protected void onCleared() {
		unregisterListener();
	}

	// --------------------------------------
	// Type
	// --------------------------------------

	// Key for the state in SavedStateHandle
	private static final String ARG_STATE_VIEW = "STATE_VIEW";

	/**
	 * Info about the version's print shop price.
	 * <p>
	 * It contains the price, currency, and price label.
	 */
	static class PriceInfo implements Parcelable {
		final double price;
		final String currency;
		final String priceLabel;

		public PriceInfo(double price, String currency, String priceLabel) {
			this.price = price;
			this.currency = currency;
			this.priceLabel = priceLabel;
		}

		// --------------------------------------
		// Parcelable
		// --------------------------------------

		protected PriceInfo(Parcel in) {
			price = in.readDouble();
			// currency must not be null when written, or reading it back throws.
			currency = requireNonNull(in.readString());
			priceLabel = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeDouble(price);
			dest.writeString(currency);
			dest.writeString(priceLabel);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<PriceInfo> CREATOR = new Creator<PriceInfo>() {
			@Override
			public PriceInfo createFromParcel(Parcel in) {
				return new PriceInfo(in);
			}

			@Override
			public PriceInfo[] newArray(int size) {
				return new PriceInfo[size];
			}
		};
	}

	/**
	 * Combined information about the version.
	 * <p>
	 * Contains the description, title, publisher name, page count, and cover path.
	 */
	static class VersionInfo {
		final String description;
		final String title;
		final String publisher;
		final String pages;
		final String coverPath;

		VersionInfo(String description, String title, String publisher, String pages, String coverPath) {
			this.description = description;
			this.title = title;
			this.publisher = publisher;
			this.pages = pages;
			this.coverPath = coverPath;
		}

		static VersionInfo of(@NonNull Version version, @NonNull Document document) {
			// Description, title and cover path fall back to the document's values when the
			// version's are null or empty.
			String description = TextUtils.isEmpty(version.getDescription())
				? document.getDescription()
				: version.getDescription();
			String title = TextUtils.isEmpty(version.getTitle())
				? document.getTitle()
				: version.getTitle();
			String publisher = version.getPublisherName();
			int pageCount = version.getPageCount();
			String coverPath = TextUtils.isEmpty(version.getCoverPath())
				? document.getCoverPath()
				: version.getCoverPath();

			// The page count becomes a string for setLabeledText, so 0 shows as "0" instead of
			// being hidden.
			return new VersionInfo(description, title, publisher, String.valueOf(pageCount), coverPath);
		}
	}

	/**
	 * The view state of the dialog.
	 * <p>
	 * The states are used to display the loading state, error state, price and URL.
	 */
	static class ViewState implements Parcelable {
		/**
		 * The factories build five kinds of state: loading, error, price, ordered, and URL with
		 * price.
		 */
		final boolean loading;
		final PriceInfo price;
		final String url;
		final String errorMessage;
		final String errorTitle;

		private ViewState(boolean loading, PriceInfo price, String url, String errorMessage, String errorTitle) {
			this.loading = loading;
			this.price = price;
			this.url = url;
			this.errorMessage = errorMessage;
			this.errorTitle = errorTitle;
		}

		static ViewState error(String errorMessage, String errorTitle) {
			return new ViewState(false, null, null, errorMessage, errorTitle);
		}

		/**
		 * @return the state while the order is sent: loading, so ordering is disabled.
		 */
		static ViewState ordered(PriceInfo price) {
			return new ViewState(true, price, null, null, null);
		}

		/**
		 * @return the loading state to display the loading spinner
		 */
		static ViewState loadingState() {
			return new ViewState(true, null, null, null, null);
		}

		/**
		 * @return the successful order state, including the URL
		 */
		static ViewState withUrl(PriceInfo price, String url) {
			return new ViewState(false, price, url, null, null);
		}

		/**
		 * @return the state showing the fetched price details
		 */
		static ViewState withPrice(PriceInfo price) {
			return new ViewState(false, price, null, null, null);
		}

		// --------------------------------------
		// Parcelable
		// --------------------------------------

		protected ViewState(Parcel in) {
			// The boolean is stored as one byte, 1 for true and 0 for false. Fields are read in
			// the order writeToParcel writes them.
			loading = in.readByte() != 0;
			// price may be null, for example in the loading and error states, and writeParcelable
			// and readParcelable carry that null.
			price = in.readParcelable(PriceInfo.class.getClassLoader());
			url = in.readString();
			errorMessage = in.readString();
			errorTitle = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte((byte) (loading ? 1 : 0));
			dest.writeParcelable(price, flags);
			dest.writeString(url);
			dest.writeString(errorMessage);
			dest.writeString(errorTitle);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<ViewState> CREATOR = new Creator<ViewState>() {
			@Override
			public ViewState createFromParcel(Parcel in) {
				return new ViewState(in);
			}

			@Override
			public ViewState[] newArray(int size) {
				return new ViewState[size];
			}
		};
	}
}
