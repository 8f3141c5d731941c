/*
 * Keeps a process-wide registry of receivers and their filters, and matches intents by action
 * alone. Both send methods pick the matching receivers at once under the lock; sendBroadcast then
 * posts delivery to the main looper, while sendBroadcastSync delivers on the caller's thread.
 * Delivery skips any receiver unregistered since matching.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasts inside the app only: receivers registered here get the intents sent here whose
 * action matches their filter. sendBroadcast delivers on the main thread later, sendBroadcastSync
 * at once.
 */
public class LocalBroadcasts {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LocalBroadcasts instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keeps registration order, so receivers are called in that order; registering a
     * receiver again replaces its filter.
     */
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcasts(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcasts getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new LocalBroadcasts(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Returns whether any receiver matches; they get the intent on the main thread. */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matching = match(intent);
        if (matching.isEmpty()) {
            return false;
        }
        // The matched list is fixed now, so a receiver registered before the post runs doesn't get
        // this intent.
        handler.post(() -> deliver(matching, intent));
        return true;
    }

    public void sendBroadcastSync(Intent intent) {
        deliver(match(intent), intent);
    }

    private synchronized List<BroadcastReceiver> match(Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            // Only the action is compared; an intent with no action reaches nobody.
            if (intent.getAction() != null && entry.getValue().hasAction(intent.getAction())) {
                matching.add(entry.getKey());
            }
        }
        return matching;
    }

    /** A receiver unregistered in the meantime gets nothing. */
    private void deliver(List<BroadcastReceiver> matching, Intent intent) {
        for (BroadcastReceiver receiver : matching) {
            boolean registered;
            synchronized (this) {
                registered = receivers.containsKey(receiver);
            }
            if (registered) {
                // Called outside the lock, so a receiver may register or unregister from onReceive
                // without blocking.
                receiver.onReceive(context, intent);
            }
        }
    }
}
