/*
 * Handles the deny button by cancelling the dialog, so the denial goes through the cancel
 * listener.
 */
package com.opera.max.webview;

import android.content.DialogInterface;

public final class PermissionNegativeListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        GeolocationPermissionManager.PermissionDialog.onNegativeClick(dialogInterface, i);
    }
}
