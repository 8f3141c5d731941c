/*
 * Shows the store as a dialog listing the shop versions not yet owned whose title contains the
 * search text; picking one opens the purchase fragment for that version. Versions and titles are
 * collected into two lists with matching indexes, which the dialog's click index reads back.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.purchase.PurchaseVersionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The library screen's way into the store.
 */
public class StoreHelper implements StoreProvider {
    private final Store store;
    private final Activity activity;

    public StoreHelper(Store store, Activity activity) {
        this.store = store;
        this.activity = activity;
    }

    @Override
    public void show(FragmentManager fragmentManager, boolean purchaseOnly, String searchText) {
        // The shop versions not owned yet, whose title holds the search text; one opens its purchase.
        List<Version> versions = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // A null search becomes "", which every title contains, so all unowned shop versions are
        // listed; matching ignores case and surrounding spaces.
        String search = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
        for (Version version : App.getDatabase().query(Version.class, "is_shop = TRUE ORDER BY version_id")) {
            Document document = App.getLibrary().getDocument(version.getDocumentId());
            // Example: document title "Atlas" with edition "3" gives "Atlas 3"; when the document
            // is not in the library, the edition stands alone.
            String title = (document == null ? "" : document.getTitle() + " ") + version.getEdition();
            if (!version.isOwner() && title.toLowerCase(Locale.ROOT).contains(search)) {
                versions.add(version);
                titles.add(title);
            }
        }
        // With no matching versions the dialog opens with an empty list.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.library_store)
                .setItems(titles.toArray(new String[0]), (dialog, which) -> PurchaseVersionFragment
                        .newInstance(versions.get(which).getVersionId()).show(fragmentManager, "purchase"))
                .show();
    }
}
