/*
 * Runnable that calls ReportActivity.retryAddAds with the held activity, so the retry can be
 * posted to run later.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.ReportActivity;

public final class ReportActivityTask implements Runnable {
    public final ReportActivity reportActivity;

    public ReportActivityTask(ReportActivity reportActivity) {
        this.reportActivity = reportActivity;
    }

    @Override
    public final void run() {
        ReportActivity.retryAddAds(reportActivity);
    }
}
