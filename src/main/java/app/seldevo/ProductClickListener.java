package app.seldevo;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the Context and the chosen product, and passes both to
 * SeldeVoDialogs.onPurchaseConfirmClick on click.
 */
public final class ProductClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final VpnProducts.GooglePlayProduct target;

    public ProductClickListener(Context context, VpnProducts.GooglePlayProduct target) {
        this.context = context;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onPurchaseConfirmClick(context, target, dialog, which);
    }
}
