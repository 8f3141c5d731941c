/*
 * Shows a dialog listing one library item's versions under the document's title and handles the
 * row actions of VersionListAdapter. Opening starts the reader; buying and print ordering go to
 * the host activity's Listener; download, cancel and delete go to the sync manager. A library
 * listener registered in onViewCreated and removed in onDestroyView lists the versions again on
 * every version change, so new states show while the dialog is open. Both factory methods store
 * the item and a print shop flag in the arguments, and every later step reads them again from
 * there.
 */
package de.welralia.lookup.ui.fragment.libraryversions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.DocumentInfoActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.LibraryItem;
import unnamed.StoreProvider;
import unnamed.VersionEvents;
import unnamed.VersionListAdapter;

/**
 * Lists the versions of a library item to choose one: to buy, load or open it, or, as the print
 * shop chooser, to order it in print. The host activity is the listener.
 */
public class LibraryVersionsFragment extends BaseDialogFragment implements VersionListAdapter.VersionActionListener {
    private static final String ARG_ITEM = "ARG_LIBRARY_ITEM";
    private static final String ARG_PRINT_SHOP = "ARG_PRINT_SHOP";

    /**
     * The host activity must implement this; getListener casts to it and throws otherwise.
     */
    public interface Listener {
        void onPurchaseRequested(long versionId);

        void onPrintShopRequested(long versionId);

        StoreProvider getStoreProvider();
    }

    public static LibraryVersionsFragment newInstance(LibraryItem item) {
        return create(item, false);
    }

    /** The chooser of the item's versions that can be ordered in print. */
    public static LibraryVersionsFragment newPrintShopInstance(LibraryItem item) {
        return create(item, true);
    }

    private static LibraryVersionsFragment create(LibraryItem item, boolean printShop) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        args.putBoolean(ARG_PRINT_SHOP, printShop);
        LibraryVersionsFragment fragment = new LibraryVersionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private VersionListAdapter adapter;
    /**
     * Any version change rebuilds the whole list rather than one row.
     */
    private final VersionEvents.Listener versionsListener = new VersionEvents.ListenerAdapter() {
        @Override
        public void onVersionChanged(Document document, Version version) {
            showVersions();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_library_versions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LibraryItem item = requireArguments().getParcelable(ARG_ITEM);
        boolean printShop = requireArguments().getBoolean(ARG_PRINT_SHOP);
        Document document = App.getLibrary().getDocument(item);

        ((TextView) view.findViewById(R.id.fragment_dialog_library_versions_title)).setText(document.getTitle());
        view.findViewById(R.id.fragment_dialog_library_versions_back).setOnClickListener(v -> dismiss());

        // The print shop chooser only orders: no selection, buy or load there.
        adapter = new VersionListAdapter(requireContext(), this, printShop, printShop);
        RecyclerView list = view.findViewById(R.id.fragment_dialog_library_versions_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        showVersions();
        // Registered after the adapter exists and the first listing is done, since showVersions
        // needs the adapter.
        App.getLibrary().addListener(versionsListener);
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so no events reach a destroyed view.
        App.getLibrary().removeListener(versionsListener);
        super.onDestroyView();
    }

    /** Lists the item's versions as stored now; the print shop chooser only the printable ones. */
    private void showVersions() {
        LibraryItem item = requireArguments().getParcelable(ARG_ITEM);
        boolean printShop = requireArguments().getBoolean(ARG_PRINT_SHOP);
        List<Version> versions = new ArrayList<>();
        for (Version version : App.getLibrary().getVersions(item)) {
            // E.g. of a printable version A and a version B, the normal list shows both and the
            // print shop chooser only A.
            if (!printShop || version.isPrintShop()) versions.add(version);
        }
        adapter.setVersions(App.getLibrary().getDocument(item).getTitle(), versions);
    }

    private Listener getListener() {
        // Throws ClassCastException if the activity does not implement Listener.
        return (Listener) requireActivity();
    }

    @Override
    public void onOpen(Version version) {
        // A version that is not yet downloaded is not opened, and the dialog stays.
        if (version.isDownloaded()) {
            ReaderActivity.startReader(version.getVersionId(), requireActivity());
            dismiss();
        }
    }

    @Override
    public void onBuy(Version version) {
        // Dismissed first: dismissing pops this dialog's back stack entry, and with it any dialog
        // the listener shows after it.
        dismiss();
        getListener().onPurchaseRequested(version.getVersionId());
    }

    @Override
    public void onPreview(Version version) {
        // Same order as onBuy: dismissed before the listener shows its dialog.
        dismiss();
        getListener().onPrintShopRequested(version.getVersionId());
    }

    @Override
    public void onCancelDownload(Version version) {
        App.getSyncManager().cancelDownload(version.getVersionId());
        // The library is asked to update the version right after the download state changes;
        // onDownload does the same.
        App.getLibrary().updateVersion(version.getVersionId());
    }

    @Override
    public void onDownload(Version version) {
        App.getSyncManager().startDownload(version.getVersionId());
        App.getLibrary().updateVersion(version.getVersionId());
    }

    @Override
    public void onDelete(Version version) {
        App.getSyncManager().unmarkVersion(version.getVersionId());
        App.getSyncManager().deleteVersion(version.getVersionId());
    }

    @Override
    public void onDetails(Version version) {
        // Details are opened for the version itself, as a LibraryItem of type VERSION with its
        // document id and version id.
        DocumentInfoActivity.start(new LibraryItem(LibraryItem.Type.VERSION, version.getDocumentId(), version.getVersionId()),
                requireContext());
    }
}
