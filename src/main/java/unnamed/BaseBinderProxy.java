/*
 * Passes the remote binder and the interface descriptor unchanged to RemoteProxy.
 */
package unnamed;

import android.os.IBinder;

/**
 * Base of the generated binder proxies.
 */
public class BaseBinderProxy extends RemoteProxy {
    protected BaseBinderProxy(IBinder remote, String interfaceDescriptor) {
        super(remote, interfaceDescriptor);
    }
}
