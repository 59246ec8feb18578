package com.opera.max.webapps;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents that home screen shortcuts of web apps start.
 */
final class WebAppShortcuts {
    private static final WebAppShortcuts instance = new WebAppShortcuts();

    static WebAppShortcuts getInstance() {
        return instance;
    }

    /**
     * Starts the web app through its launcher, marked as a shortcut launch. Pinned shortcuts need
     * an action; a web app with pages of its own (domains) comes back to its task at the top.
     */
    Intent createLaunchIntent(Context context, String packageName, boolean hasDomains) {
        Intent intent = WebAppUtils.WebAppLauncherActivity.getIntent(context, packageName, true, "SHORTCUT");
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("extra.isShortcut", true);
        if (hasDomains) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }
}
