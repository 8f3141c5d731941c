/*
 * Blocks the thread calling await until onComplete is called once; further onComplete calls do
 * nothing, and later awaits return at once.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * A TaskListener that await() waits for. The constructor argument carries nothing.
 */
final class AwaitLatch implements TaskListener {

    private final CountDownLatch latch = new CountDownLatch(1);

    AwaitLatch(Void unused) {
    }

    @Override
    public void onComplete() {
        latch.countDown();
    }

    void await() throws InterruptedException {
        latch.await();
    }
}
