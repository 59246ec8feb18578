/*
 * Dialog click listener that hands each click, with its dialog and button index, straight to a
 * static handler in AuthTypes.
 */
package com.opera.max.web;

import android.content.DialogInterface;

public final class ConfirmDialogListener
        implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Forwards every button click to AuthTypes.onNegativeClick.
        AuthTypes.onNegativeClick(dialog, which);
    }

}
