/*
 * Reads each value on demand from the Build constants, App and the package manager; nothing is
 * cached.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.Build;

import de.welralia.lookup.App;

/**
 * What the server is told about this installation: device family and model, Android version and
 * app version.
 */
public class ClientInfo {

    public String getDeviceFamily() {
        return App.getDeviceFamily();
    }

    public String getDeviceModel() {
        // A manufacturer M and a model X give "M X".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        try {
            return App.getAppContext().getPackageManager()
                    .getPackageInfo(App.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager cannot find this app's own package.
            return null;
        }
    }
}
