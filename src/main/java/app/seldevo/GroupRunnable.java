/*
 * Runnable that, when run, calls the static BillingClientListener.retry with the listener captured
 * at construction.
 */
package app.seldevo;

public final class GroupRunnable implements Runnable {
    public final PaymentsManager.BillingClientListener listener;

    public GroupRunnable(PaymentsManager.BillingClientListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        PaymentsManager.BillingClientListener.retry(listener);
    }
}
