package app.ui.listeners;

import com.opera.max.boost.BaseTimer;
import com.opera.max.ui.dashboard.SavingsMasterNotification;

/**
 * Forwards timer changes, together with the timer that changed, to the notification's
 * onBoostTimerChanged.
 */
public final class SavingsNotificationBoostListener implements BaseTimer.TimerListener {
    public final SavingsMasterNotification notification;


    public SavingsNotificationBoostListener(SavingsMasterNotification optimizer) {
        this.notification = optimizer;
    }


    @Override
    public final void onTimerChanged(BaseTimer timer) {
        SavingsMasterNotification.onBoostTimerChanged(notification, timer);
    }
}
