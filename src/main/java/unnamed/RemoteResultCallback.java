/*
 * Abstract receiver for the outcomes of remote calls, fixed to one status code, with separate
 * handlers for status, errors, connection data and incoming requests.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public abstract class RemoteResultCallback {
    public final int statusCode;
    
    public RemoteResultCallback(int statusCode) {
        this.statusCode = statusCode;
    }

    static Status toStatus(RemoteException e) {
        // Example: a DeadObjectException with the message "gone" gives REMOTE_EXCEPTION with the
        // text "DeadObjectException: gone".
        return new Status(CommonStatusCodes.REMOTE_EXCEPTION, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }
    
    public abstract void onStatus(Status status);
    
    public abstract void onError(Exception exception);
    
    public abstract void onData(ConnectionData data, boolean flag);
    
    public abstract void onMessage(RemoteRequest<?> request) throws DeadObjectException;
}
