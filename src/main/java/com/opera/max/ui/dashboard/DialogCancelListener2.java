/*
 * Stateless dialog click listener that passes the dialog and button index to
 * DialogActions.onDismissClick.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogCancelListener2 implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface di, int i) {
        DialogActions.onDismissClick(di, i);
    }
}
