package unnamed;

import android.content.Context;

import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

/**
 * Picks the version to open for page requests: the requested version, or, when it is not on the
 * device, another version of the same document.
 */
public class VersionChooser {

    public static void open(Context context, PageRequests requests, Callback callback, boolean offerOtherVersions) {
        // TODO(search): offer the document's other versions when the requested one is not on the device.
        callback.onVersionChosen(App.getDataManager().getVersion(requests.getVersionId()), requests);
    }

    public interface Callback {
        void onVersionChosen(Version version, PageRequests requests);
    }
}
