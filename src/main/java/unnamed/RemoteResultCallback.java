package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class RemoteResultCallback {
    public final int statusCode;
    
    public RemoteResultCallback(int i) {
        statusCode = i;
    }

    static Status access$12600(RemoteException e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        return new Status(19, simpleName + ": " + localizedMessage);
    }
    
    public abstract void onStatus(Status status);
    
    public abstract void onError(Exception exception);
    
    public abstract void onData(ConnectionData cd, boolean flag);
    
    public abstract void onMessage(RemoteRequest<?> rr) throws DeadObjectException;
}
