/*
 * Passes a dismiss of the geolocation dialog to its PermissionDialog, which denies a still-pending
 * callback unless an allow click has left it waiting for resolve.
 */
package com.opera.max.webview;

import android.content.DialogInterface;

public final class PermissionDismissListener implements DialogInterface.OnDismissListener {
    public final GeolocationPermissionManager.PermissionDialog dialog;

    public PermissionDismissListener(GeolocationPermissionManager.PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        GeolocationPermissionManager.PermissionDialog.onDismissDialog(this.dialog, dialogInterface);
    }
}
