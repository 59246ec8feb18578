package com.opera.max.ui.lockscreen;

import android.app.Activity;
import android.view.View;

/**
 * Opens the overlay that explains the notification access screen, over that screen.
 */
final class OverlayPermissionRunnable implements Runnable {
    private final Activity activity;
    private final View view;

    OverlayPermissionRunnable(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        LockscreenAdapter.EnableNotificationsViewHolder.onOverlayClick(activity, view);
    }
}
