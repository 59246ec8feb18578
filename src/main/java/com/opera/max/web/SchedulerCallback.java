package com.opera.max.web;

/**
 * Refreshes the captured scheduler whenever notifications are turned on or off.
 */
public final class SchedulerCallback implements NotificationHelper.Callback {
    public final NotificationScheduler scheduler;

    public SchedulerCallback(NotificationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void onCallback() {
        NotificationScheduler.refresh(scheduler);
    }
}
