/*
 * Checks that MemoizingSupplier calls its delegate on the first get only and hands back the cached
 * value afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MemoizingSupplierTest {

    @Test
    public void getComputesOnce() {
        AtomicInteger calls = new AtomicInteger();
        MemoizingSupplier<Integer> supplier = new MemoizingSupplier<>(calls::incrementAndGet);
        assertEquals(1, (int) supplier.get());
        assertEquals(1, (int) supplier.get());
        // The counter is also the value, so a second delegate call would show both as a returned 2
        // and as a count of 2.
        assertEquals(1, calls.get());
    }
}
