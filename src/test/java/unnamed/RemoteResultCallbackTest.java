/*
 * Checks that RemoteResultCallback.toStatus turns a RemoteException into a Status with code 19 and
 * a message made of the exception's simple class name, a colon and its own message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteResultCallbackTest {
    @Test
    public void remoteExceptionBecomesStatus19() {
        Status status = RemoteResultCallback.toStatus(new RemoteException("gone"));
        assertEquals(19, status.getStatusCode());
        assertEquals("RemoteException: gone", status.getStatusMessage());
    }
}
