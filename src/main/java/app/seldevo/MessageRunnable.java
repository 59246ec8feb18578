/*
 * Runnable that defers a call to VpnSkuSelectionDialog.selectOption, holding the dialog, option
 * and value captured at construction until it runs.
 */
package app.seldevo;

public final class MessageRunnable implements Runnable {
    public final VpnSkuSelectionDialog dialog;
    public final String option;
    public final String value;

    public MessageRunnable(VpnSkuSelectionDialog dialog, String option, String value) {
        this.dialog = dialog;
        this.option = option;
        this.value = value;
    }

    @Override
    public final void run() {
        VpnSkuSelectionDialog.selectOption(dialog, option, value);
    }
}
