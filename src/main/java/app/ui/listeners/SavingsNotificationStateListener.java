/*
 * Each state change calls SavingsMasterNotification.refreshOnTimerTick for the notification given
 * at construction; the no-argument event carries nothing further to forward.
 */
package app.ui.listeners;

import app.events.StateListener;
import com.opera.max.ui.dashboard.SavingsMasterNotification;

public final class SavingsNotificationStateListener implements StateListener {
    public final SavingsMasterNotification notification;

    public SavingsNotificationStateListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onStateChanged() {
        SavingsMasterNotification.refreshOnTimerTick(notification);
    }
}
