/*
 * Runnable that calls VpnSkuSelectionDialog.refreshPlans for its stored dialog when run.
 */
package app.seldevo;

public final class RefreshRunnable implements Runnable {
    public final VpnSkuSelectionDialog dialog;

    public RefreshRunnable(VpnSkuSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        VpnSkuSelectionDialog.refreshPlans(dialog);
    }
}
