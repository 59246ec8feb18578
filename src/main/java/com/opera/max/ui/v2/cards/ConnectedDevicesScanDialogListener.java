/*
 * Dialog click listener that hands each button press, with its dialog and button index, to
 * ConnectedDevicesScanCard.onDialogButtonClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class ConnectedDevicesScanDialogListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int i) { ConnectedDevicesScanCard.onDialogButtonClick(dialogInterface, i); }
}
