/*
 * Native module named internal.remoteConfig that registers a getValue function backed by the given
 * string transformer. Calling the module itself always yields the null completion.
 */
package unnamed;

import java.util.List;

public final class RemoteConfigModule extends NativeModule {
  public RemoteConfigModule(String typeName, StringTransformer configSource) {
    super("internal.remoteConfig");
    this.configSource = configSource;
    functions.put("getValue", new GetValueFunction(this, "getValue", configSource));
  }

  @Override
  public final Completion call(ExecutionContext context,
      List<Completion> arguments) {
    return Completion.NULL;
  }

  private final StringTransformer configSource;
}
