/*
 * Wraps the finishing call of one registration task as a RetryableAction, so callWithRetries can
 * repeat it after a retryable failure.
 */
package app.seldevo;

import java.io.IOException;

public final class ReceiptAction implements ResponseUtils.RetryableAction {
    public final VpnManager.RegisterSaIdTokenTask receipt;

    public ReceiptAction(final VpnManager.RegisterSaIdTokenTask receipt) {
        this.receipt = receipt;
    }

    @Override
    public void call() throws IOException {
        VpnManager.RegisterSaIdTokenTask.callRegisterFinish(this.receipt);
    }
}
