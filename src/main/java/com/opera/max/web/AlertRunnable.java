/*
 * Captures a context, timeline DataMode, position and timestamp at construction so that, whenever
 * run is called, BackgroundUsageAlertActivity.showAlertInternal receives those same four values,
 * unchanged and in that order.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.timeline.DataMode;

public final class AlertRunnable implements Runnable {
    public final Context context;
    public final DataMode timelineItem;
    public final int position;
    public final long timestamp;

    public AlertRunnable(Context ctx, DataMode mode, int pos, long ts) {
        context = ctx;
        timelineItem = mode;
        position = pos;
        timestamp = ts;
    }

    @Override
    public final void run() {
        BackgroundUsageAlertActivity.showAlertInternal(context, timelineItem, position, timestamp);
    }
}
