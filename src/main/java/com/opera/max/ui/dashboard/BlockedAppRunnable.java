/*
 * Runnable that, when run, calls the static
 * AppBlockedDialogActivity.ThrottledNotifier.showToastFor with the notifier and AppManager.AppInfo
 * captured at construction, so the call can be posted to run later.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.web.AppManager;

public final class BlockedAppRunnable implements Runnable {
    public final AppBlockedDialogActivity.ThrottledNotifier notifier;
    public final AppManager.AppInfo appInfo;

    public BlockedAppRunnable(AppBlockedDialogActivity.ThrottledNotifier notifier, AppManager.AppInfo appInfo) {
        this.notifier = notifier;
        this.appInfo = appInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppBlockedDialogActivity.ThrottledNotifier.showToastFor(this.notifier, this.appInfo);
    }
}
