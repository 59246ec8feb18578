/*
 * Click listener that hands its stored dialog and the clicked view to
 * VpnSkuSelectionDialog.dismissFromView.
 */
package app.seldevo;

import android.view.View;

public final class ClickForwarder implements View.OnClickListener {
    public final VpnSkuSelectionDialog dialog;

    public ClickForwarder(VpnSkuSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        VpnSkuSelectionDialog.dismissFromView(dialog, view);
    }
}
