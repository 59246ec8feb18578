package com.opera.max.webapps;

import android.content.Context;

/**
 * Opens the shortcut dialog for a web app once its delay has passed.
 */
final class ShortcutDialogRunnable implements Runnable {
    private final Context context;
    private final WebAppManager.WebAppEntry webApp;

    ShortcutDialogRunnable(Context context, WebAppManager.WebAppEntry webApp) {
        this.context = context;
        this.webApp = webApp;
    }

    @Override
    public void run() {
        WebAppUtils.WebViewEventReceiver.showShortcutDialog(context, webApp);
    }
}
