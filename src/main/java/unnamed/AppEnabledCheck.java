/*
 * Reports the feature as enabled exactly when the app's settings report enabled.
 */
package unnamed;

import de.welralia.lookup.App;

public class AppEnabledCheck implements FeatureCheck {

    @Override
    public boolean isEnabled() {
        return App.getSettings().isEnabled();
    }
}
