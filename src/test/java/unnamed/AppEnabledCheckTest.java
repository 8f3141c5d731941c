/*
 * Checks that AppEnabledCheck reads the "enabled" preference afresh on every call and does not
 * keep the value it saw first, by changing the setting between two calls on one instance.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welralia.lookup.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEnabledCheckTest {
    @Test
    public void readsTheSettingOnEachCall() {
        AppEnabledCheck check = new AppEnabledCheck();
        // The same instance is asked both times, so a value cached from this first call would fail
        // the second assertion.
        assertTrue(check.isEnabled());
        App.getSettings().getPreferences().edit().putBoolean("enabled", false).commit();
        assertFalse(check.isEnabled());
    }
}
