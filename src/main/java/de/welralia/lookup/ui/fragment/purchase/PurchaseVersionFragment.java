/*
 * Dialog that shows one library version's cover and details as a list header above the products
 * that can be bought for it, and starts a purchase when a product is tapped. newInstance puts the
 * version id in the arguments. onCreate reads it back, gets VersionPurchaseViewModel through
 * VersionViewModelFactory, and joins a HeaderAdapter (filled by headerCallback) and productAdapter
 * in one ConcatAdapter. onViewCreated attaches that adapter to the RecyclerView and observes the
 * view model's products, error text and loading flag. The adapter and view model live as long as
 * the fragment, while the views live only as long as its view.
 */
package de.welralia.lookup.ui.fragment.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.ProductListAdapter;
import unnamed.HeaderAdapter;
import unnamed.ImageLoader;
import unnamed.LibraryItem;
import unnamed.StringFormatter;

/**
 * Serves as the click listener for the back button and as the listener for product taps from
 * productAdapter.
 */
public class PurchaseVersionFragment extends BaseDialogFragment implements View.OnClickListener, ProductListAdapter.Listener {
    public static final String TAG = PurchaseVersionFragment.class.getSimpleName();

    /**
     * Created with the fragment as its listener; its items are replaced each time the products
     * LiveData emits.
     */
    private final ProductListAdapter productAdapter = new ProductListAdapter(this);
    /**
     * Looks up the header views once in initViews and fills them in bind. bind reads viewModel, so
     * the header must not be bound before onCreate has assigned it.
     */
    private final HeaderAdapter.Binder headerCallback = new HeaderAdapter.Binder() {

        private ImageView cover;
        private TextView authors;
        private TextView title;
        private TextView sign;
        private TextView editionJournal;
        private TextView series;
        private TextView publisherName;
        private TextView isbn;
        private TextView documentType;
        private TextView edition;
        private TextView language;
        private TextView pages;
        private TextView format;

        @Override
        public void initViews(View view) {
            cover = view.findViewById(R.id.fragment_purchase_cover);

            authors = view.findViewById(R.id.document_authors);
            title = view.findViewById(R.id.document_title);
            sign = view.findViewById(R.id.document_sign);
            editionJournal = view.findViewById(R.id.version_edition_journal);
            publisherName = view.findViewById(R.id.publisher_name);

            documentType = view.findViewById(R.id.document_type);
            edition = view.findViewById(R.id.version_edition);
            pages = view.findViewById(R.id.version_pages);
            series = view.findViewById(R.id.document_series);

            isbn = view.findViewById(R.id.document_isbn);
            language = view.findViewById(R.id.document_language);
            format = view.findViewById(R.id.document_format);
        }

        @Override
        public void bind(View view) {
            // The stored cover path is a local file path, so it is turned into a file URI before
            // loading.
            ImageLoader.load("file://" + viewModel.getVersion().getCoverPath(), cover);

            // Document and version come from the view model, whose constructor throws if either is
            // missing, so both are non-null here.
            StringFormatter.fillDocumentInfo(requireContext(), LibraryItem.Type.VERSION,
                    viewModel.getDocument(),
                    viewModel.getVersion(),
                    authors, title, sign, editionJournal, publisherName, documentType, edition, pages, series, isbn, language, format);
        }
    };

    /**
     * Assigned in onCreate. ViewModelProvider scopes it to this fragment, so it and its running
     * product query outlive view recreation.
     */
    private VersionPurchaseViewModel viewModel;

    private ConcatAdapter concatAdapter;

    /**
     * These three views are set in setupViews and belong to the current view only.
     */
    private RecyclerView recyclerView;
    private View progressView;
    private TextView errorView;

    /**
     * The view model only ever stores TRUE or FALSE, so the unboxing here never sees null.
     */
    private void setProgressVisible(Boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void observeViewModel() {
        // Uses the view lifecycle owner so observers are dropped when the view is destroyed and
        // are not stacked when it is rebuilt; runs after setupViews because the callbacks write to
        // progressView and errorView.
        viewModel.getProducts().observe(getViewLifecycleOwner(), productAdapter::setItems);
        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), this::showError);
        viewModel.getLoading().observe(getViewLifecycleOwner(), this::setProgressVisible);
    }

    private void setupViews(View view) {
        // The layout may lack a back button, so the listener is only set when one is found.
        View back = view.findViewById(R.id.purchase_back);
        if (back != null) {
            back.setOnClickListener(this);
        }

        recyclerView = view.findViewById(R.id.fragment_purchase_products);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        // The list's own size does not depend on how many products it holds.
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration decoration = new DividerItemDecoration(view.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(decoration);

        // concatAdapter is created in onCreate, so it already exists when the view is built.
        recyclerView.setAdapter(concatAdapter);

        progressView = view.findViewById(R.id.fragment_purchase_progress);

        errorView = view.findViewById(R.id.error_view);
    }

    public static PurchaseVersionFragment newInstance(long versionId) {
        Bundle args = new Bundle();
        // onCreate reads the id back under this same key.
        args.putLong("EXTRA_LIBRARY_ITEM_ID", versionId);

        PurchaseVersionFragment fragment = new PurchaseVersionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps the view model's error text to the error view: "offline" shows the offline string, null
     * hides the view, and any other text, e.g. "timeout", is shown inside the
     * purchase_loading_error string.
     */
    private void showError(String errorMessage) {
        String message = null;
        if ("offline".equals(errorMessage)) {
            message = getString(R.string.offline);
            errorView.setVisibility(View.VISIBLE);
        } else if (errorMessage == null) {
            errorView.setText(null);
            errorView.setVisibility(View.GONE);
        } else {
            message = getString(R.string.purchase_loading_error, errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
        errorView.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the argument is absent; the view model throws NullPointerException
        // if no version is found for the id.
        long itemId = requireArguments().getLong("EXTRA_LIBRARY_ITEM_ID", -1);
        // The fragment acts as the saved-state owner, and no default arguments are given.
        VersionViewModelFactory factory = new VersionViewModelFactory(itemId, this, null);
        viewModel = new ViewModelProvider(this, factory).get(VersionPurchaseViewModel.class);
        // The header comes first, so it takes position 0 and the products follow it.
        concatAdapter = new ConcatAdapter(new HeaderAdapter(R.layout.layout_product_list_header, headerCallback),
                productAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchase, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter, which outlives the view, from the RecyclerView that is being
        // destroyed.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        observeViewModel();
    }

    @Override
    public void onProductClick(String productId) {
        // The purchase flow is given the host activity, so the fragment must be attached when a
        // product is tapped.
        viewModel.purchase(requireActivity(), productId);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener.
        if (view.getId() == R.id.purchase_back) {
            dismiss();
        }
    }
}
