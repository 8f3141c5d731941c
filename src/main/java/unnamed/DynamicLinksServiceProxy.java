package unnamed;

import android.os.IBinder;

/**
 * This is a proxy implementation for the IDynamicLinksService interface.
 */
public final class DynamicLinksServiceProxy extends BaseBinderProxy implements DynamicLinksService {
  DynamicLinksServiceProxy(IBinder remote) {
    // This descriptor must match the interface descriptor of the remote service's Binder.
    super(remote, "com.google.firebase.dynamiclinks.internal.IDynamicLinksService");
  }
}
