/*
 * Tracks failed responses and decides when another request may be sent. recordResponse resets the
 * count on 2xx, 401 or 404 and otherwise counts the failure and stores nextRequestTime. canRequest
 * allows a request after no failures or once clock.a() passes that time.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

class RetryBackoffPolicy {

  private static final long defaultDelayMillis;

  private static final long maxRetryDelayMillis;

  private final com.google.firebase.installations.i clock;
  private int failureCount;
  private long nextRequestTime;

  static {
    defaultDelayMillis = TimeUnit.HOURS.toMillis(24);
    maxRetryDelayMillis = TimeUnit.MINUTES.toMillis(30);
  }

  RetryBackoffPolicy() {
    clock = com.google.firebase.installations.i.c();
  }

  /**
   * example: a 400 response gets 24 hours, 86,400,000 ms. After a third failure with a 503, 2^3 =
   * 8 is added to clock.e(), and the sum is capped at 1,800,000 ms.
   */
  private synchronized long getBackoffDelay(final int statusCode) {
    if (!isRetryableStatus(statusCode)) {
      return defaultDelayMillis;
    }
    // exponential delay plus a random part, capped at maxRetryDelayMillis
    return (long) Math.min((Math.pow(2, failureCount) + clock.e()), maxRetryDelayMillis);
  }

  private static boolean isRetryableStatus(final int statusCode) {
    // 429 (too many requests) and 5xx responses are retryable
    return (statusCode == 429 || statusCode >= 500 && statusCode < 600);
  }

  private static boolean isSuccessStatus(final int statusCode) {
    // 2xx, 401 and 404 reset the failure count
    return (statusCode >= 200 && statusCode < 300 || statusCode == 401 || statusCode == 404);
  }

  private synchronized void resetFailures() {
    failureCount = 0;
  }

  public synchronized boolean canRequest() {
    return failureCount == 0 || clock.a() > nextRequestTime;
  }

  public synchronized void recordResponse(final int statusCode) {
    if (isSuccessStatus(statusCode)) {
      resetFailures();
    } else {
      // the count is raised before the delay is computed, so the first failure already uses 2^1.
      failureCount += 1;
      final long backoffDelay = getBackoffDelay(statusCode);
      nextRequestTime = clock.a() + backoffDelay;
    }
  }
}
