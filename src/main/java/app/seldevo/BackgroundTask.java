/*
 * A Runnable whose run starts VpnManager's background refund check.
 */
package app.seldevo;

public final class BackgroundTask implements Runnable {
    @Override
    public void run() {
        VpnManager.checkRefundsInBackground();
    }
}
