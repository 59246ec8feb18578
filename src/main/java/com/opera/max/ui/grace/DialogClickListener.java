/*
 * Stateless dialog button listener that forwards each click's dialog and button index to
 * AppWidget.handleDialogNegative.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppWidget.handleDialogNegative(dialogInterface, i);
    }
}
