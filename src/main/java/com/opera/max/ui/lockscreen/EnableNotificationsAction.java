package com.opera.max.ui.lockscreen;

import android.view.View;

/**
 * The action of the enable-notifications item: asks for notification access.
 */
final class EnableNotificationsAction implements Runnable {
    private final View view;

    EnableNotificationsAction(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        LockscreenAdapter.EnableNotificationsViewHolder.onEnableClick(view);
    }
}
