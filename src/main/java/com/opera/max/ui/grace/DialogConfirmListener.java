/*
 * Dialog button listener carrying an app and a follow-up Runnable; a click hands both, plus the
 * dialog and the button index, to AppWidget.handleDialogPositive.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

import com.opera.max.web.AppManager;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final AppManager.AppInfo appInfo;
    /**
     * Stored, not run here; whether and when it runs depends on handleDialogPositive.
     */
    public final Runnable runnable;

    public DialogConfirmListener(AppManager.AppInfo appInfo, Runnable runnable) {
        this.appInfo = appInfo;
        this.runnable = runnable;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppWidget.handleDialogPositive(this.appInfo, this.runnable, dialogInterface, i);
    }
}
