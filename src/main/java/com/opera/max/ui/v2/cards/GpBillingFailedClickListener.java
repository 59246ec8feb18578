/*
 * Dialog button listener that keeps the context it was built with and forwards it, with the dialog
 * and pressed button id, to GPBillingConnectionFailedCard.handleDialogClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.DialogInterface;

public final class GpBillingFailedClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public GpBillingFailedClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GPBillingConnectionFailedCard.handleDialogClick(context, dialog, which);
    }
}
