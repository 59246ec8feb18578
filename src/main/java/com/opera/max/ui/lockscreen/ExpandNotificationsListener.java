package com.opera.max.ui.lockscreen;

import android.view.View;

/**
 * A tap on the notification icons opens the system notification panel.
 */
final class ExpandNotificationsListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        LockscreenAdapter.NotificationIconsViewHolder.onContainerClick(view);
    }
}
