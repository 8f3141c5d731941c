/*
 * Decides which version answers a page request. When the requested version is downloaded it is
 * used directly; otherwise a dialog lists the offline versions of the same document. Choosing one
 * rebuilds the request for that version at the same page index.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the version to open for page requests: the requested version, or, when it is not on the
 * device, another version of the same document.
 */
public class VersionChooser {

    /** offerOtherVersions lets the user choose even when the requested version is on the device. */
    public static void open(Context context, PageRequests requests, Callback callback, boolean offerOtherVersions) {
        Version requested = App.getDataManager().getVersion(requests.getVersionId());
        // Only a downloaded version skips the dialog, and only when other versions are not
        // offered.
        if (requested.isDownloaded() && !offerOtherVersions) {
            callback.onVersionChosen(requested, requests);
            return;
        }
        List<Version> versions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Version version : App.getLocalLibrary().getOfflineVersions()) {
            // The requested version is listed too when it is offline.
            if (version.getDocumentId() == requested.getDocumentId()) {
                versions.add(version);
                names.add(context.getString(R.string.reader_title_edition_pattern,
                        App.getDataManager().getDocument(version.getDocumentId()).getTitleshort(), version.getEdition()));
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.search_choose_version);
        // With no matching version the dialog only says so, and the callback is not called.
        if (versions.isEmpty()) {
            dialog.setMessage(R.string.search_version_not_on_device).setPositiveButton(R.string.ok, null);
        } else {
            // which indexes both lists, which were filled together in the same order.
            dialog.setItems(names.toArray(new String[0]), (d, which) -> callback.onVersionChosen(versions.get(which),
                    PageRequests.create(versions.get(which).getVersionId(), requests.getPageIndex())));
        }
        dialog.show();
    }

    public interface Callback {
        void onVersionChosen(Version version, PageRequests requests);
    }
}
