package de.welralia.lookup.ui.fragment.pageshare;

import static java.util.Objects.requireNonNull;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;

import unnamed.ClipboardUtils;
import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.QrCodes;
import unnamed.ShareUtils;

/**
 * Shows a page's share text as a QR code, with buttons to share or copy it. The text comes from
 * PageShareViewModel, and the share and copy buttons stay hidden until it arrives.
 */
public class PageShareDialog extends DialogFragment implements View.OnClickListener {

	private PageShareViewModel viewModel;
	private ImageView qrCodeView;
	private View progressView;
	private View shareButton;
	private View copyButton;
	private PageShareArgs pageArgs;

	/**
	 * pageIndex is 0-based, so pass 0 for the first page. The view model adds 1 before asking the
	 * share API.
	 */
	public static void show(long versionId, int pageIndex, @NonNull FragmentManager manager) {
		PageShareArgs data = new PageShareArgs(versionId, pageIndex);
		Bundle args = new Bundle();
		// This key must match the one read back in onCreate. PageShareArgs is parcelled, so its write
		// and read order must agree.
		args.putParcelable("ARG_PAGE_DATA", data);

		PageShareDialog dialog = new PageShareDialog();
		dialog.setArguments(args);
		dialog.show(manager, "PageShareDialog");
	}

	/**
	 * Gets the text that should be shared.
	 */
	@NonNull
	private String getShareText() {
		return viewModel.getCurrentState().shareText;
	}

	/**
	 * Applies a new view state.
	 */
	private void applyState(@NonNull PageShareViewModel.UiState state) {
		// An error takes precedence: loading and text are not applied, the error dialog is shown
		// and then dismiss is called.
		if (state.error != null) {
			ErrorInfo error = state.error;
			error.printStackTrace();

			ErrorMessages.showErrorFromException(requireActivity(), error, -1)
				.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
				.create()
				.show();

			dismiss();
		}
		else {
			setProgressVisible(state.loading);
			showQrCode(state.shareText);
		}
	}

	/**
	 * Sets the visibility of the progress bar.
	 */
	private void setProgressVisible(boolean visible) {
		progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Updates the QR code image view.
	 * <p>
	 * If the content is null, the image is cleared and the share and copy buttons are hidden.
	 *
	 * @param content the content of the QR code, or null to clear it
	 */
	private void showQrCode(@Nullable String content) {
		// A null content means no text has arrived yet, either idle or loading. The buttons stay
		// hidden then, so getShareText is not reached while the text is null.
		if (content != null) {
			Bitmap qrCode = QrCodes.encode(content)
				.toBitmap();

			qrCodeView.setImageBitmap(qrCode);
			shareButton.setVisibility(View.VISIBLE);
			copyButton.setVisibility(View.VISIBLE);
		}
		else {
			qrCodeView.setImageDrawable(null);
			shareButton.setVisibility(View.GONE);
			copyButton.setVisibility(View.GONE);
		}
	}

	// --------------------------------------
	// Overrides
	// --------------------------------------

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.ModalDialog);

		// requireNonNull throws if the dialog was created without the argument that show puts in.
		final PageShareArgs pageArgs = requireNonNull(requireArguments().getParcelable("ARG_PAGE_DATA"));
		this.pageArgs = pageArgs;

		PageShareViewModelFactory factory = new PageShareViewModelFactory(pageArgs.getVersionId(), pageArgs.pageIndex);
		// The provider is keyed to this fragment, so a recreated dialog gets the same view model
		// and its state.
		viewModel = new ViewModelProvider(this, factory).get(PageShareViewModel.class);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_page_share, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only the idle state starts a request. Loading, text or error states must not request
		// again each time onStart runs.
		if (viewModel.getCurrentState().isIdle()) {
			viewModel.requestShare();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		qrCodeView = view.findViewById(R.id.dialog_page_share_code);
		progressView = view.findViewById(R.id.dialog_page_share_progress);

		View cancelButton = view.findViewById(R.id.dialog_page_share_cancel);
		cancelButton.setOnClickListener(this);

		shareButton = view.findViewById(R.id.dialog_page_share_share);
		shareButton.setOnClickListener(this);

		copyButton = view.findViewById(R.id.dialog_page_share_copy);
		copyButton.setOnClickListener(this);

		// Observing delivers the current state at once, which sets the initial progress and button
		// visibility.
		viewModel.getState().observe(getViewLifecycleOwner(), this::applyState);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.dialog_page_share_cancel) {
			dismiss();
		}
		else if (id == R.id.dialog_page_share_share) {
			// The title is looked up by versionId on each click, so the repository must still hold
			// that version. The pattern combines the title with the share text.
			String docTitle = App.getRepository()
				.getVersion(pageArgs.getVersionId())
				.getTitle();
			String shareText = getString(R.string.page_share_dialog_share_pattern, docTitle, getShareText());
			ShareUtils.shareText(requireActivity(), shareText, R.string.share_with);
		}
		else if (id == R.id.dialog_page_share_copy) {
			String text = getString(R.string.annotation_group_share_dialog_copy_action_toast);
			String shareText = getShareText();
			// "shared group" is the clipboard label. The toast text is passed along for display.
			ClipboardUtils.copyText(requireContext(), "shared group", shareText, text);
		}
	}

	private static final class PageShareArgs implements Parcelable {

		private final long versionId;

		/** Index of the shared page, 0-based. */
		private final int pageIndex;

		PageShareArgs(long versionId, int pageIndex) {
			this.versionId = versionId;
			this.pageIndex = pageIndex;
		}

		/**
		 * Reads in the order writeToParcel writes: the long first, then the int.
		 */
		PageShareArgs(Parcel source) {
			this.versionId = source.readLong();
			this.pageIndex = source.readInt();
		}

		public long getVersionId() {
			return this.versionId;
		}

		// --------------------------------------
		// Parcelable
		// --------------------------------------

		public static final Creator<PageShareArgs> CREATOR = new Creator<PageShareArgs>() {
			@Override
			public PageShareArgs createFromParcel(Parcel source) {
				return new PageShareArgs(source);
			}

			@Override
			public PageShareArgs[] newArray(int size) {
				return new PageShareArgs[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(this.versionId);
			dest.writeInt(this.pageIndex);
		}
	}
}
