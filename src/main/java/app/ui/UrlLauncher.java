package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web addresses in the app that handles them (the browser, the store, ...).
 */
public abstract class UrlLauncher {

    /**
     * Opens the address with the extra intent flags. inApp asks for it to be shown as a page of
     * this app's task rather than in the handling app's own task. False when nothing can open it.
     */
    public static boolean open(Context context, String url, int flags, boolean inApp) {
        if (url == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags);
        if (!inApp || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static boolean open(Context context, String url, int flags) {
        return open(context, url, flags, false);
    }

    public static boolean openUrl(Context context, String url, int flags, boolean inApp) {
        return open(context, url, flags, inApp);
    }

    public static boolean openUrl(Context context, String url, int flags) {
        return open(context, url, flags, false);
    }

    public static boolean launch(Context context, String url, int flags, boolean inApp) {
        return open(context, url, flags, inApp);
    }

    public static boolean launch(Context context, String url, int flags) {
        return open(context, url, flags, false);
    }
}
