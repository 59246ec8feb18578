/*
 * Wraps one subscription fetch step of VpnManager as a RetryableAction, so callWithRetries can
 * rerun it after a retryable network failure.
 */
package app.seldevo;

import java.io.IOException;

public final class FetchAction implements ResponseUtils.RetryableAction {
    public final VpnManager.FetchSubscriptionTask fetcher;

    public FetchAction(final VpnManager.FetchSubscriptionTask fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void call() throws IOException {
        VpnManager.FetchSubscriptionTask.callFetchSubscription(fetcher);
    }
}
