/*
 * Shows a dialog for ordering a printed copy of one document version. The static show method
 * passes the version id in the arguments, and onCreate builds a saved-state ViewModel for that id.
 * onViewCreated fills the cover, title, page count and publisher from the ViewModel's version
 * info, then observes its state. Each state change goes through bindState, which toggles progress,
 * shows the formatted price and enables ordering; an error state opens an error dialog and
 * dismisses, and a URL state opens the shop and dismisses. The order button calls placeOrder, and
 * the ViewModel's later states drive everything else.
 */
package de.welralia.lookup.ui.fragment.printshop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.ui.view.TextView;

import java.text.NumberFormat;

import unnamed.AlertDialogBuilder;
import unnamed.ErrorMessages;
import unnamed.HtmlUtils;
import unnamed.ImageLoader;
import unnamed.IntentUtils;
import unnamed.LocaleUtils;

public class PrintShopDialog extends DialogFragment implements View.OnClickListener {

	private PrintShopViewModel viewModel;
	/**
	 * One span instance colors the label part of every line that setLabeledText writes, so it must
	 * exist before the first call.
	 */
	private ForegroundColorSpan priceSpan;

	private void bindState(View progress, TextView price, View buttonOrder, PrintShopViewModel.ViewState state) {
		progress.setVisibility(state.loading ? View.VISIBLE : View.INVISIBLE);

		String priceStr = null;

		if (state.price != null) {
			// The price is formatted in the resource locale with exactly two fraction digits, e.g.
			// price 12.5 with currency "EUR" gives "EUR 12.50", or "EUR 12,50" in a German locale.
			NumberFormat formatter = NumberFormat.getNumberInstance(LocaleUtils.getLocale(getResources()));
			formatter.setMaximumFractionDigits(2);
			formatter.setMinimumFractionDigits(2);
			priceStr = state.price.currency + " " + formatter.format(state.price.price);
		}

		// A null price makes setLabeledText hide the price line, so loading and error states show
		// no price.
		setLabeledText(
			price, R.string.version_print_shop_dialog_price,
			priceStr);

		// Ordering is disabled while a request is loading, and while no price is known.
		buttonOrder.setEnabled(!state.loading && state.price != null);

		// An error shows a dialog, titled with the server's title if it sent one, and then
		// dismisses. Error states carry no URL.
		if (state.errorMessage != null) {
			AlertDialogBuilder errorDialog = ErrorMessages
				.showErrorDialog(new AlertDialogBuilder(requireContext(), 0), state.errorMessage, -1);
			if (state.errorTitle != null) {
				errorDialog.setTitle(state.errorTitle);
			}
			errorDialog
				.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
				.create()
				.show();

			dismiss();
		}

		// The shop URL is opened only if some app can handle it. The dialog is dismissed either way.
		if (state.url != null) {
			Intent shopIntent = new Intent(Intent.ACTION_VIEW);
			shopIntent.setData(Uri.parse(state.url));

			if (IntentUtils.canResolve(requireContext(), shopIntent)) {
				startActivity(shopIntent);
			}

			dismiss();
		}
	}

	/**
	 * The version id is stored in the arguments so that it survives recreation; onCreate reads it
	 * back under the same key.
	 */
	public static void show(long versionId, @NonNull FragmentManager manager) {
		Bundle args = new Bundle();
		args.putLong("ARG_VERSION_ID", versionId);

		PrintShopDialog dialog = new PrintShopDialog();
		dialog.setArguments(args);
		dialog.show(manager, "PrintShopDialog");
	}

	/**
	 * Hides the view when value is null or empty; otherwise shows "label value" with only the
	 * label colored, e.g. label "Pages:" and value "120" give "Pages: 120" with the span over the
	 * first 6 characters.
	 */
	private void setLabeledText(TextView target, int labelStringRes, String value) {
		if (TextUtils.isEmpty(value)) {
			target.setVisibility(View.GONE);
		}
		else {
			String label = getString(labelStringRes);
			String text = label + " " + value;

			SpannableString formattedText = new SpannableString(text);

			// Color the label
			formattedText.setSpan(
				priceSpan,
				0, label.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			);

			target.setText(formattedText);
			target.setVisibility(View.VISIBLE);
		}
	}

	// --------------------------------------
	// Overrides
	// --------------------------------------

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.WideDialog);

		Bundle args = requireArguments();
		long versionId = args.getLong("ARG_VERSION_ID");
		// The fragment is passed as the SavedStateRegistryOwner, so the ViewModel's
		// SavedStateHandle keeps the view state across process recreation; no default arguments
		// are given.
		PrintShopViewModelFactory factory = new PrintShopViewModelFactory(versionId, this, null);
		viewModel = new ViewModelProvider(this, factory).get(PrintShopViewModel.class);
		// priceSpan must exist before onViewCreated calls setLabeledText.
		priceSpan = new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.text_color_5));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_version_print, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView description = view.findViewById(R.id.dialog_version_print_description);
		ImageView coverImage = view.findViewById(R.id.dialog_version_print_cover);
		TextView title = view.findViewById(R.id.dialog_version_print_name);
		TextView publisher = view.findViewById(R.id.dialog_version_print_publisher);
		TextView pageCount = view.findViewById(R.id.dialog_version_print_pages);
		TextView price = view.findViewById(R.id.dialog_version_print_price);

		View buttonCancel = view.findViewById(R.id.dialog_version_print_cancel);
		buttonCancel.setOnClickListener(this);

		View buttonOrder = view.findViewById(R.id.dialog_version_print_order);
		buttonOrder.setOnClickListener(this);

		View progress = view.findViewById(R.id.dialog_version_print_progress);

		PrintShopViewModel.VersionInfo versionInfo = viewModel.getVersionInfo();

		// The cover path is a local file path, so the file scheme is prefixed for the loader.
		ImageLoader.load("file://" + versionInfo.coverPath, coverImage);
		// Without LinkMovementMethod, links in the HTML description would not react to taps.
		description.setMovementMethod(LinkMovementMethod.getInstance());
		description.setText(HtmlUtils.fromHtml(getString(R.string.version_print_shop_dialog_description), 0));
		setLabeledText(title, R.string.version_print_shop_dialog_original_name, versionInfo.title);
		setLabeledText(pageCount, R.string.version_print_shop_dialog_pages, versionInfo.pages);
		setLabeledText(publisher, R.string.version_print_shop_dialog_publishing_house, versionInfo.publisher);

		// Observing with the view lifecycle owner stops updates once this view is destroyed, so
		// the captured progress, price and button views are never stale.
		viewModel.getState().observe(getViewLifecycleOwner(), state -> bindState(progress, price, buttonOrder, state));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.dialog_version_print_cancel) {
			dismiss();
		}
		else if (id == R.id.dialog_version_print_order) {
			// placeOrder throws if no price is known; bindState enables this button only when a
			// price exists and nothing is loading.
			viewModel.placeOrder();
		}
	}
}
