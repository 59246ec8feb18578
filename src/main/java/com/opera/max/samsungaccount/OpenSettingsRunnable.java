package com.opera.max.samsungaccount;

import android.content.Context;

/**
 * Posted after the account settings open, to show a toast that tells where to look.
 */
public final class OpenSettingsRunnable implements Runnable {
    public final Context context;
    public final int stringId;

    public OpenSettingsRunnable(Context context, int stringId) {
        this.context = context;
        this.stringId = stringId;
    }

    @Override
    public final void run() {
        SamsungAccountClient.showToast(context, stringId);
    }
}
