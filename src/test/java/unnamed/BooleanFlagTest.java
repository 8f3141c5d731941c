/*
 * Tests BooleanFlag.parseValue, which maps text to a Boolean: spellings such as "Yes" and "off"
 * become true and false, and text that is no known spelling gives null instead of a default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BooleanFlagTest {
    private final BooleanFlag flag = new BooleanFlag(new ConfigContext(), "sync", false, false);

    @Test
    public void parsesTrueAndFalseSpellings() {
        // The inputs mix upper and lower case, so both casings must be recognised.
        assertEquals(true, flag.parseValue("Yes"));
        assertEquals(false, flag.parseValue("off"));
    }

    @Test
    public void otherCharSequenceYieldsNull() {
        assertNull(flag.parseValue(new StringBuilder("maybe")));
    }
}
