/*
 * Tests RemoteProxy against a local Binder playing the remote side: the request parcel carries the
 * interface token, the proxy sends it with a transaction code, and the reply parcel comes back to
 * the caller.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {
    private static final String DESCRIPTOR = "test.ICounter";

    @Test
    public void transactSendsTokenAndArgumentsAndReturnsTheReply() throws Exception {
        Binder counter = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws unless the request begins with this descriptor, so
                // passing shows newRequestParcel wrote the token.
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                // Adds the transaction code to the integer sent: 40 plus code 2 gives 42 in the
                // reply.
                reply.writeInt(data.readInt() + code);
                return true;
            }
        };
        RemoteProxy proxy = new RemoteProxy(counter, DESCRIPTOR);
        Parcel data = proxy.newRequestParcel();
        data.writeInt(40);

        Parcel reply = proxy.transactAndRead(2, data);

        // The test rewinds the reply before reading it and recycles it afterwards, so the reply is
        // the caller's to manage.
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(42, reply.readInt());
        reply.recycle();
    }
}
