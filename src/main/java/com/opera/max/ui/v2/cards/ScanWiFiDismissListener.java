/*
 * Dialog button listener that forwards the dialog and pressed button id to
 * ScanWiFiButtonCard.onDialogButtonClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class ScanWiFiDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ScanWiFiButtonCard.onDialogButtonClick(dialog, which);
    }
}
