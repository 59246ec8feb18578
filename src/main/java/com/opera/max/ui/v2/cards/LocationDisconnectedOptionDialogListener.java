/*
 * Dialog click listener that captures an enabled flag, a Context and a StateFlags action when
 * built. On each click it hands them, with the dialog and the clicked button index, to
 * LocationDisconnectedCard.onConfirmTimed.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.web.WebConnectionManager;

public final class LocationDisconnectedOptionDialogListener implements DialogInterface.OnClickListener {
    public final boolean enabled;
    public final Context context;
    public final WebConnectionManager.StateFlags action;

    /**
     * The three values are final, so a listener with different values must be a new instance.
     */
    public LocationDisconnectedOptionDialogListener(boolean enabled, Context context, WebConnectionManager.StateFlags action) {
        this.enabled = enabled;
        this.context = context;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) { LocationDisconnectedCard.onConfirmTimed(enabled, context, action, dialogInterface, i); }
}
