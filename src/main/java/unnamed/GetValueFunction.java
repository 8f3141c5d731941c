/*
 * A script function: it reads its first argument as a string, passes it through configSource, and
 * returns the result as a string value, or Completion.NULL when that gives null.
 */
package unnamed;

import java.util.List;

/**
 * getValue(key) of a RemoteConfigModule: the config value for the key as a string, or NULL when
 * there is none.
 */
public final class GetValueFunction extends NativeModule {
    private final StringTransformer configSource;

    public GetValueFunction(RemoteConfigModule module, String name, StringTransformer configSource) {
        super(name);
        this.configSource = configSource;
    }

    @Override
    public Completion call(ExecutionContext context, List<Completion> arguments) {
        String value = configSource.transform(arguments.get(0).evaluate().asString());
        return value != null ? new StringExpression(value) : Completion.NULL;
    }
}
