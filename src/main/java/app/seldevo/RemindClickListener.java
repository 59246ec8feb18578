/*
 * Holds a Context and product id taken when the dialog is built. On click it hands them, with the
 * clicked dialog and button index, to SeldeVoDialogs.onOpenStoreAppClick.
 */
package app.seldevo;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the Context and product id for SeldeVoDialogs.onOpenStoreAppClick, called on click.
 */
public final class RemindClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String productId;

    public RemindClickListener(Context context, String productId) {
        this.context = context;
        this.productId = productId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onOpenStoreAppClick(context, productId, dialog, which);
    }
}
