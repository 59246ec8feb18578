/*
 * Backs one picker row with a web usage query. subscribe loads usage for a time window, filtered
 * by queryId and the host's carriers. Each update recomputes the formatted subtitle, and the host
 * is asked to rebind the row only when the text changed. subscribe must run before the other
 * methods that touch the tracker.
 */
package com.opera.max.ui.dashboard;

import app.ui.ChartFormatter;
import app.ui.StringUtils;
import app.ui.listeners.TimelineHost;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

public abstract class WebSubscription {
    protected final TimelineHost source;
    private final int queryId;
    private WebUsage.SummaryTracker webRequest;
    private String title;
    private String subtitle;
    private boolean active;
    private boolean unavailable = true;

    /**
     * attachView runs only when refresh reports a changed subtitle.
     */
    private final WebUsage.Notifier listener = new WebUsage.Notifier() {
        @Override
        public void fire(WebUsage.TrackerBase tracker) {
            if (WebSubscription.this.refresh()) {
                source.attachView(WebSubscription.this);
            }
        }
    };

    WebSubscription(TimelineHost source, int queryId) {
        this.source = source;
        this.queryId = queryId;
    }

    private boolean refresh() {
        WebUsage.TrafficCounter counter = webRequest.takeCounter();
        // Set on every refresh, even when the subtitle stays the same; it is true until the first
        // refresh.
        this.unavailable = counter.isEmpty();
        String newSubtitle = ChartFormatter.format(counter.getSentAndPending());
        if (!StringUtils.equals(this.subtitle, newSubtitle)) {
            this.subtitle = newSubtitle;
            return true;
        }
        return false;
    }

    public void cancel() {
        webRequest.release();
    }

    public String getTitle() {
        return StringUtils.nullToEmpty(title);
    }

    public TimeSpan getSource() {
        return webRequest.window;
    }

    public String getSubtitle() {
        return StringUtils.nullToEmpty(subtitle);
    }

    boolean isUnavailable() {
        return unavailable;
    }

    /**
     * Restarts the query for the same window, so an earlier subscribe is required.
     */
    void reload() {
        subscribe(webRequest.window);
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        // Only real changes reach the tracker; becoming active refreshes at once instead of
        // waiting for an update.
        if (this.active != active) {
            this.active = active;
            webRequest.setActive(active);
            if (active) {
                refresh();
            }
        }
    }

    void subscribe(TimeSpan timeSpan) {
        // The old tracker is released before it is replaced, and the new one takes over the
        // current active state.
        if (webRequest != null) {
            webRequest.release();
        }

        WebUsage.UsageFilter filter = WebUsage.UsageFilter.forUid(queryId, source.getTimelineCategory().getCarriers());
        webRequest = WebUsageManager.getInstance(source.getContext()).loadUsage(timeSpan, filter, listener);
        webRequest.setActive(active);
        refresh();
    }
}
