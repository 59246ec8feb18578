/*
 * Forwards a tap on a notification row to a static handler, passing the holder given at
 * construction together with the tapped view.
 */
package com.opera.max.ui.lockscreen;

import android.view.View;

/**
 * Routes taps on a notification row to its holder.
 */
final class NotificationClickListener implements View.OnClickListener {
    private final LockscreenAdapter.NotificationViewHolder holder;

    NotificationClickListener(LockscreenAdapter.NotificationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        LockscreenAdapter.NotificationViewHolder.onViewClick(holder, view);
    }
}
