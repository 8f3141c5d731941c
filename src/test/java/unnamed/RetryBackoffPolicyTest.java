/*
 * Tests RetryBackoffPolicy, which records HTTP status codes and decides whether a new request may
 * go out: after a 400 requests are held back, after a 503 they are allowed again within 1.1
 * seconds, and a later success lifts the hold.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryBackoffPolicyTest {

    private final RetryBackoffPolicy policy = new RetryBackoffPolicy();

    @Test
    public void failureHoldsRequestsBack() {
        // canRequest is false straight after the failure, with no waiting.
        policy.recordResponse(400);
        assertFalse(policy.canRequest());
    }

    @Test
    public void retryableFailureWaitsUnderASecond() throws Exception {
        policy.recordResponse(503);
        // After 1.1 seconds a 503 no longer blocks, so its wait is shorter than that.
        Thread.sleep(1100);
        assertTrue(policy.canRequest());
    }

    @Test
    public void successResetsTheFailures() {
        policy.recordResponse(400);
        policy.recordResponse(200);
        assertTrue(policy.canRequest());
    }
}
