/*
 * Passes a cancel of the geolocation dialog to its PermissionDialog, which denies the request if
 * its callback is still pending.
 */
package com.opera.max.webview;

import android.content.DialogInterface;

public final class PermissionCancelListener implements DialogInterface.OnCancelListener {
    public final GeolocationPermissionManager.PermissionDialog dialog;

    public PermissionCancelListener(GeolocationPermissionManager.PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        GeolocationPermissionManager.PermissionDialog.onCancelDialog(this.dialog, dialogInterface);
    }
}
