/*
 * Retryable action that runs VpnManager.VerifyPurchaseTask.runVerify for its task, letting
 * IOException and JSONException reach whoever retries it.
 */
package app.seldevo;

import java.io.IOException;

import org.json.JSONException;

public final class RequestCallback implements ResponseUtils.RetryableAction {
    public final VpnManager.VerifyPurchaseTask target;
    public RequestCallback(VpnManager.VerifyPurchaseTask task) { this.target = task; }
    @Override
    public final void call() throws IOException, JSONException {
        VpnManager.VerifyPurchaseTask.runVerify(this.target);
    }
}
