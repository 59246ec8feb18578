package com.opera.max.ui.lockscreen;

import androidx.loader.content.Loader;

import com.opera.max.web.NotificationListenerManager;

/**
 * Marks the notification loader's content as changed whenever the notifications change, so it
 * loads again.
 */
final class NotificationChangeListener implements NotificationListenerManager.NotificationCallback {
    private final Loader<?> loader;

    NotificationChangeListener(Loader<?> loader) {
        this.loader = loader;
    }

    @Override
    public void onNotificationsChanged() {
        loader.onContentChanged();
    }
}
