package com.opera.max.ui.lockscreen;

import android.content.Context;

/**
 * The action of the ad consent item: opens the notification settings.
 */
final class OpenSettingsAction implements Runnable {
    private final Context context;

    OpenSettingsAction(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        LockscreenAdapter.AdConsentViewHolder.onSettingsClick(context);
    }
}
