/*
 * When run, hands its scheduler to NotificationScheduler.dismissFrom, so that dismissal can be
 * posted to run later.
 */
package com.opera.max.boost;

public final class ReporterRunnable implements Runnable {
    public final NotificationReporter.NotificationScheduler reporter;

    public ReporterRunnable(final NotificationReporter.NotificationScheduler reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        NotificationReporter.NotificationScheduler.dismissFrom(reporter);
    }
}
