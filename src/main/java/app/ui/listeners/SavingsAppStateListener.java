package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;

import ipc.StateListener;

/**
 * Each change of the uid to package table calls onAppStateChanged on the notification given at
 * construction.
 */
public final class SavingsAppStateListener implements StateListener {
    public final SavingsMasterNotification notification;

    public SavingsAppStateListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onStateChanged() {
        SavingsMasterNotification.onAppStateChanged(notification);
    }
}
