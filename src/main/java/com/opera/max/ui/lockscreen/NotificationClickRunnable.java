package com.opera.max.ui.lockscreen;

/**
 * Runs the held notification's action, posted a moment after the tap.
 */
final class NotificationClickRunnable implements Runnable {
    private final LockscreenAdapter.NotificationViewHolder holder;

    NotificationClickRunnable(LockscreenAdapter.NotificationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        LockscreenAdapter.NotificationViewHolder.onItemAction(holder);
    }
}
