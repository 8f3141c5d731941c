/*
 * Wraps one listener so a result is delivered to it once. deliver reads the listener under the
 * proxy's lock, then calls deliverListener, or onListenerUnavailable when the listener was cleared
 * or delivery threw. It then marks the proxy used and unregisters it from client.callbackProxies.
 * A second delivery only logs a warning.
 */
package unnamed;

import android.util.Log;

public abstract class ListenerCallbackProxy<TListener> {

    final RemoteServiceClient client;
    private TListener listener;
    private boolean used;

    public ListenerCallbackProxy(final RemoteServiceClient client, final Object listener) {
        this.client = client;
        this.listener = (TListener) listener;
        this.used = false;
    }

    protected abstract void deliverListener(final TListener listener);

    protected abstract void onListenerUnavailable();

    /**
     * the listener is copied under the lock and called outside it, so clearListener from another
     * thread cannot change it mid-delivery. The proxy is unregistered only when no exception was
     * rethrown.
     */
    public final void deliver() {
        final TListener listener;
        synchronized (this) {
            listener = this.listener;
            if (this.used) {
                Log.w("GmsClient", new StringBuilder(47 + String.valueOf(this).length()).append("Callback proxy ").append(this).append(" being reused. This is not safe.").toString());
            }
        }
        if (listener != null) {
            try {
                deliverListener(listener);
            } catch (RuntimeException ex) {
                onListenerUnavailable();
                throw ex;
            }
        } else {
            onListenerUnavailable();
        }
        synchronized(this) {
            this.used = true;
        }
        unregister();
    }

    public final void unregister() {
        clearListener();
        synchronized(client.callbackProxies) {
            client.callbackProxies.remove(this);
        }
    }

    public final void clearListener() {
        synchronized (this) {
            listener = null;
        }
    }
}
