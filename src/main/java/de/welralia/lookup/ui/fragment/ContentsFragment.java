/*
 * Shows the document's table of contents in a dialog and reports the chosen entry to the host
 * activity. The activity supplies the entries through TocProvider and receives the choice through
 * Listener; each cast is tried on its own in onAttach. onActivityCreated builds the adapter, fills
 * it and restores the expanded items, but only if the saved version and document ids match the
 * current version. A tap on an entry reports it and closes the dialog, and the back button only
 * closes it.
 */
package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.docinfo.JsonTOCElement;

import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.TocAdapter;
import unnamed.TocProvider;

/**
 * Table of contents dialog. Expanded-item state is written into getArguments() in onDetach rather than into
 * savedInstanceState.
 */
public class ContentsFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView contentsList;
    private Listener listener;
    private TocAdapter adapter;
    private TocProvider tocProvider;

    public ContentsFragment() {
        // Starts with an empty Bundle so onDetach and restoreVisibleItems can write and read it
        // without a null check.
        setArguments(new Bundle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TocAdapter(requireContext());
        // Runs before setAdapter so the list first appears already filled and expanded. With no
        // provider the adapter stays empty.
        restoreVisibleItems();
        contentsList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (Listener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        try {
            this.tocProvider = (TocProvider) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contents, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Needs adapter and tocProvider, so the fragment must have passed onActivityCreated with a
        // provider before it detaches.
        getArguments().putIntArray("STATE_VISIBLE_ITEMS", adapter.getVisibleItems());
        long versionId = tocProvider.getVersion().getVersionId();
        long documentId = tocProvider.getVersion().getDocumentId();
        getArguments().putLong("STATE_VERSION_ID", versionId);
        getArguments().putLong("STATE_DOCUMENT_ID", documentId);

        listener = null;
        tocProvider = null;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        View backButton = root.findViewById(R.id.contents_back);
        contentsList = root.findViewById(R.id.fragment_contents_contents);
        contentsList.setOnItemClickListener(this);

        // Some layouts may have no back button, so the lookup can return null.
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contents_back:
                dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TocAdapter.Entry entry = (TocAdapter.Entry) adapter.getItem(position);
        JsonTOCElement element = entry.getElement();

        // The dialog closes via dismiss() even when no listener is attached.
        if (listener != null) {
            listener.onTocElementSelected(element);
        }

        dismiss();
    }

    protected void restoreVisibleItems() {
        if (tocProvider == null) {
            return;
        }

        adapter.setElements(tocProvider.getVersionInfo().getTocElements());

        int[] items = getArguments().getIntArray("STATE_VISIBLE_ITEMS");
        // Both ids read as 0 when never saved; on first open items is null, so nothing is
        // restored.
        long versionId = getArguments().getLong("STATE_VERSION_ID");
        long documentId = getArguments().getLong("STATE_DOCUMENT_ID");

        Version version = tocProvider.getVersion();
        // Example: state saved while viewing version 5 is dropped when version 6 is open, and the
        // entries keep the adapter's default expansion.
        if (items != null && versionId == version.getVersionId() && documentId == version.getDocumentId()) {
            adapter.setVisibleItems(items);
        }
        adapter.notifyDataSetChanged();
    }

    public interface Listener {

        void onTocElementSelected(JsonTOCElement element);
    }
}
