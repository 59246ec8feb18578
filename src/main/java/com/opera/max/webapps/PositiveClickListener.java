/*
 * Captures the web app and activity when built, since the dialog callback supplies only the dialog
 * and button index, and passes all four to the static handler.
 */
package com.opera.max.webapps;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The shortcut dialog's positive button: hands the click to ShortcutDialogFragment.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {
    private final WebAppManager.WebAppEntry webApp;
    private final Activity activity;

    PositiveClickListener(WebAppManager.WebAppEntry webApp, Activity activity) {
        this.webApp = webApp;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WebAppUtils.ShortcutDialogFragment.onPositiveClicked(webApp, activity, dialog, which);
    }
}
