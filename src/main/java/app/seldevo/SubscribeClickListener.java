/*
 * Holds a Context and product id fixed when the dialog is built. On click it passes them, with the
 * clicked dialog and button index, to SeldeVoDialogs.onOpenLinkClick.
 */
package app.seldevo;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the Context and product id for SeldeVoDialogs.onOpenLinkClick, called on click.
 */
public final class SubscribeClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String productId;

    public SubscribeClickListener(Context context, String productId) {
        this.context = context;
        this.productId = productId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onOpenLinkClick(context, productId, dialog, which);
    }
}
