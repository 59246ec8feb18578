/*
 * Dialog button listener that captures a context, SKU and purchase mode at creation and, on each
 * click, forwards them with the dialog and button id to PurchaseDialogs.onConfirmClick.
 */
package app.seldevo;

import android.content.Context;
import android.content.DialogInterface;

public final class DialogClickForwarder implements DialogInterface.OnClickListener {
    public final Context context;
    public final String sku;
    public final PaymentsManager.PurchaseMode mode;

    public DialogClickForwarder(Context context, String sku, PaymentsManager.PurchaseMode mode) {
        this.context = context;
        this.sku = sku;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        PurchaseDialogs.onConfirmClick(context, sku, mode, dialog, id);
    }
}
