/*
 * Shows at most one geolocation permission dialog at a time for a WebView and answers the
 * WebView's GeolocationPermissions.Callback from it. requestPermission replaces the pending
 * PermissionDialog unless the origin matches, and the dialog's button, cancel and dismiss
 * listeners route back into it. Allowing while the activity is in the foreground leaves the
 * callback pending until resolveRequest supplies the final answer, while cancelRequest answers
 * with a denial or drops the callback. Each answer sent through a PermissionDialog nulls its
 * callback, so no callback is invoked twice.
 */
package com.opera.max.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import res.Strings;

class GeolocationPermissionManager {
    private final WebViewActivity activity;
    /**
     * The only pending request, or null. clearRequest clears it only when it is still the same
     * object, so a late event from an older dialog cannot clear a newer request.
     */
    private PermissionDialog currentRequest;

    GeolocationPermissionManager(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    private void clearRequest(PermissionDialog request) {
        if (currentRequest == request) {
            currentRequest = null;
        }
    }

    private boolean isActivityVisible() {
        return this.activity.isInForeground();
    }

    /**
     * With true the pending callback is answered with deny and no retain; with false it is dropped
     * unanswered. Either way the dialog is dismissed, and because the callback is already null by
     * then, the dismiss listener sends nothing more.
     */
    void cancelRequest(boolean cancelled) {
        PermissionDialog request = this.currentRequest;
        if (request != null) {
            request.cancel(cancelled);
            this.currentRequest = null;
        }
    }

    /**
     * Acts only while a callback is pending, for example after an allow click made in the
     * foreground.
     */
    void resolveRequest(boolean allow) {
        PermissionDialog request = this.currentRequest;
        if (request != null) {
            request.resolve(allow);
        }
    }

    /** The user allowed the pending request in the dialog, and it waits for resolveRequest. */
    boolean isAllowPending() {
        // dialogShown is set only by an allow click made while the activity is in the foreground,
        // and any answer nulls the callback, so this holds only until resolve or cancel.
        PermissionDialog request = this.currentRequest;
        return request != null && request.callback != null && request.dialogShown;
    }

    void requestPermission(String origin, GeolocationPermissions.Callback callback) {
        if (callback != null) {
            if (origin == null) {
                // A null origin is denied at once, with retain set, and no dialog is shown.
                callback.invoke(null, false, true);
                return;
            }

            // A request for the same origin is already pending
            PermissionDialog existing = this.currentRequest;
            // If the pending request has a matching origin, it is kept and this call's callback is
            // neither stored nor invoked. Otherwise the old request is denied through
            // cancelRequest(true) before the new dialog replaces it.
            if (existing == null || !StringUtils.isSameOrigin(existing.origin, origin)) {
                cancelRequest(true);
                currentRequest = new PermissionDialog(this.activity, origin, callback);
            }
        }
    }

    class PermissionDialog {
        private GeolocationPermissions.Callback callback;
        private AlertDialog dialog;
        private boolean dialogShown;
        private final String origin;

        public static void onNegativeClick(DialogInterface dialogInterface, int i) {
            PermissionDialog.denyAccess(dialogInterface, i);
        }

        public static void onDismissDialog(PermissionDialog permissionDialog, DialogInterface dialogInterface) {
            permissionDialog.onDialogDismissed(dialogInterface);
        }

        public static void onPositiveClick(PermissionDialog permissionDialog, DialogInterface dialogInterface, int i) {
            permissionDialog.allowAccess(dialogInterface, i);
        }

        public static void onCancelDialog(PermissionDialog permissionDialog, DialogInterface dialogInterface) {
            permissionDialog.onDialogCancelled(dialogInterface);
        }

        PermissionDialog(Context context, String origin, GeolocationPermissions.Callback callback) {
            this.origin = origin;
            this.callback = callback;
            // The builder shows the dialog as it returns it, so creating a PermissionDialog puts
            // it on screen.
            this.dialog = buildDialog(context);
        }

        private AlertDialog buildDialog(Context context) {
            return new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME)
                    .setTitle(Strings.PERMISSION_TITLE)
                    .setMessage(context.getString(Strings.PERMISSION_MESSAGE, this.origin))
                    .setPositiveButton(Strings.ALLOW_BUTTON, new PermissionPositiveListener(this))
                    .setNegativeButton(Strings.DENY_BUTTON, new PermissionNegativeListener())
                    .setOnCancelListener(new PermissionCancelListener(this))
                    .setOnDismissListener(new PermissionDismissListener(this))
                    .show();
        }

        /**
         * dialogShown must be set before dismiss, because the dismiss listener denies any
         * still-pending callback unless it is set. In the background case the grant is sent at
         * once with retain, so the later dismiss finds no callback.
         */
        private void allowAccess(DialogInterface dialogInterface, int i) {
            if (this.callback != null) {
                // Keep the callback pending; it is answered later through resolve()
                if (GeolocationPermissionManager.this.isActivityVisible()) {
                    this.dialogShown = true;
                } else {
                    this.callback.invoke(this.origin, true, true);
                    this.callback = null;
                    GeolocationPermissionManager.this.clearRequest(PermissionDialog.this);
                }
            }
            this.dialog = null;
            dialogInterface.dismiss();
        }

        /**
         * cancel() fires the cancel listener, which denies, and then dismisses; the dismiss
         * listener then finds the callback already null.
         */
        private static void denyAccess(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }

        private void onDialogCancelled(DialogInterface dialogInterface) {
            if (this.callback != null) {
                this.callback.invoke(this.origin, false, false);
                this.callback = null;
                GeolocationPermissionManager.this.clearRequest(this);
            }
            this.dialog = null;
        }

        /**
         * Denies dismissals that arrive with no answer sent yet, unless an allow click left the
         * callback pending for resolve.
         */
        private void onDialogDismissed(DialogInterface dialogInterface) {
            if (this.callback != null && !this.dialogShown) {
                this.callback.invoke(this.origin, false, false);
                this.callback = null;
                GeolocationPermissionManager.this.clearRequest(PermissionDialog.this);
            }
            this.dialog = null;
        }

        /**
         * The callback is handled before the dialog is dismissed, so the dismiss listener sees a
         * null callback and sends nothing. With false the callback is dropped unanswered, and
         * currentRequest is left for the caller to clear.
         */
        void cancel(boolean callbackCancelled) {
            if (this.callback != null) {
                if (callbackCancelled) {
                    this.callback.invoke(this.origin, false, false);
                    this.callback = null;
                    GeolocationPermissionManager.this.clearRequest(this);
                } else {
                    this.callback = null;
                }
            }
            if (this.dialog != null) {
                this.dialog.dismiss();
                this.dialog = null;
            }
        }

        /**
         * Passes allow as both the grant and the retain flag; for example resolve(false) denies
         * without remembering the choice.
         */
        void resolve(boolean allow) {
            if (this.callback != null) {
                this.callback.invoke(this.origin, allow, allow);
                this.callback = null;
                GeolocationPermissionManager.this.clearRequest(PermissionDialog.this);
            }
        }
    }
}
