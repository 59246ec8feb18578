/*
 * Dialog button listener that hands the dialog and the pressed button index straight to
 * LocationDisconnectedCard.onDismissClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class LocationDisconnectedDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int index) {
        LocationDisconnectedCard.onDismissClick(dialog, index);
    }
}
