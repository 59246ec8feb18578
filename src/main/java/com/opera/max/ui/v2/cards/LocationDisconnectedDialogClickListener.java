/*
 * Handles a dialog button press: it keeps a context and a connection state target from
 * construction and passes both, with the dialog and the clicked button or item value it receives,
 * to LocationDisconnectedCard.onConfirmDisconnected.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.DialogInterface;
import com.opera.max.web.WebConnectionManager;

public final class LocationDisconnectedDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final WebConnectionManager.StateFlags target;

    public LocationDisconnectedDialogClickListener(Context context, WebConnectionManager.StateFlags target) {
        this.context = context;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        LocationDisconnectedCard.onConfirmDisconnected(this.context, this.target, dialog, i);
    }
}
