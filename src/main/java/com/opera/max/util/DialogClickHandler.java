/*
 * Sends every dialog button click, with its dialog and button id, to DialogUtils.onDialogClick.
 */
package com.opera.max.util;

import android.content.DialogInterface;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogUtils.onDialogClick(dialog, which);
    }
}
