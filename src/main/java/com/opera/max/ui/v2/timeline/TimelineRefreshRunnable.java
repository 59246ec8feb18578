/*
 * Posting this runnable defers a refreshAdapter call on the captured BaseTimelineView until the
 * runnable runs.
 */
package com.opera.max.ui.v2.timeline;

public final class TimelineRefreshRunnable implements Runnable {
    public final BaseTimelineView timeline;

    public TimelineRefreshRunnable(final BaseTimelineView timeline) {
        this.timeline = timeline;
    }

    @Override
    public final void run() {
        this.timeline.refreshAdapter();
    }
}
