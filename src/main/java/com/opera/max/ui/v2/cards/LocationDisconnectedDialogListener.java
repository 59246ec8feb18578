/*
 * Dialog click listener that passes each button press, with the dialog and button index, straight
 * to LocationDisconnectedCard.dismissPrompt.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class LocationDisconnectedDialogListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int i) { LocationDisconnectedCard.dismissPrompt(dialogInterface, i); }
}
