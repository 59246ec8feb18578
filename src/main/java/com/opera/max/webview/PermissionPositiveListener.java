/*
 * Passes allow clicks to its PermissionDialog, which grants at once in the background or leaves
 * the request pending for resolve in the foreground.
 */
package com.opera.max.webview;

import android.content.DialogInterface;

public final class PermissionPositiveListener implements DialogInterface.OnClickListener {
    public final GeolocationPermissionManager.PermissionDialog dialog;

    public PermissionPositiveListener(GeolocationPermissionManager.PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        GeolocationPermissionManager.PermissionDialog.onPositiveClick(this.dialog, dialogInterface, i);
    }
}
