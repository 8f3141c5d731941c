/*
 * Tests the getValue function of RemoteConfigModule, a script module named "config" that looks
 * keys up through the function it is given: a present key yields its string, a missing one the
 * shared Completion.NULL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class RemoteConfigModuleTest {
    @Test
    public void getValueReturnsTheConfiguredValue() {
        Map<String, String> config = Map.of("news_limit", "20");
        // config::get returns null for an absent key, and the module is expected to turn that null
        // into Completion.NULL.
        RemoteConfigModule module = new RemoteConfigModule("config", config::get);
        ExecutionContext context = new ExecutionContext();

        Completion value = module.invoke("getValue", context, List.of(new StringExpression("news_limit")));
        Completion missing = module.invoke("getValue", context, List.of(new StringExpression("other")));

        assertEquals("20", value.asString());
        assertSame(Completion.NULL, missing);
    }
}
