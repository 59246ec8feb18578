/*
 * Wraps VpnManager's register step for one registration task and one fetch request as a
 * RetryableAction. callWithRetries can then repeat the step with the same two inputs after a
 * retryable failure.
 */
package app.seldevo;

import java.io.IOException;

public final class ProductAction implements ResponseUtils.RetryableAction {
    public final VpnManager.RegisterSaIdTokenTask receipt;
    public final PlanFetcher.FetchRequest product;

    public ProductAction(final VpnManager.RegisterSaIdTokenTask receipt, final PlanFetcher.FetchRequest product) {
        this.receipt = receipt;
        this.product = product;
    }

    @Override
    public void call() throws IOException {
        VpnManager.RegisterSaIdTokenTask.callRegisterStep(receipt, product);
    }
}
