/*
 * Warns the user by toast when cellular data use keeps growing, as one shared instance bound to
 * the application context. onUsageUpdate adds the bytes of each cellular update seen while data is
 * on. Once the total reaches 2 MiB, later such updates post a warning to the main thread, with a
 * growing gap between warnings. After the fifth warning, or once stop is called, the alerter stays
 * off, since no code here sets active back to true.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import res.Strings;

import com.opera.max.ui.dashboard.UiUtils;

public class DataUsageAlerter {

    private static DataUsageAlerter instance;
    private static final long ALERT_RESET_INTERVAL_MILLIS = 21600000;
    private static final long BYTES_ALERT_TRIGGERED = 2097152;
    private final Context context;
    private boolean active = true;
    private boolean suppressed;
    private long nextAlertTime;
    private long accumulatedBytes;
    private int alertCount;

    private DataUsageAlerter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DataUsageAlerter getInstance(Context context) {
        if (instance == null) instance = new DataUsageAlerter(context);
        return instance;
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    private synchronized boolean canNotify() {
        return !active && !suppressed;
    }

    private void postWarning() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!canNotify())
                    showWarningToast(context);
            }
        });
    }

    public static void showWarningToast(Context context) {
        UiUtils.showToast(context, context.getString(Strings.dataUsageWarning), 3000);
    }

    /**
     * Only the first call has effect: it clears the counters and records whether shutdown came
     * from the alert limit (true) or from stop (false).
     */
    private void reset(boolean suppressed) {
        if (active) {
            active = false;
            accumulatedBytes = 0;
            nextAlertTime = 0;
            alertCount = 0;
            this.suppressed = suppressed;
        }
    }

    public synchronized void onUsageUpdate(WebUsage.TrafficKey data) {
        if (active) {

            if (data.getCarrier().isCellular()) {
                if (data.isOn()) {
                    accumulatedBytes += data.getBytes();
                }
            }

            if ((accumulatedBytes >= BYTES_ALERT_TRIGGERED) && (data.getBytes() > 0) &&
                    data.getCarrier().isCellular() &&
                    data.isOn()) {
                long currentTime = now();
                // Gaps widen: after alert n the next may fire n × 6 hours later, so the waits are
                // 6, 12, 18 and 24 hours, and the fifth alert shuts the alerter down.
                if (currentTime >= nextAlertTime) {
                    postWarning();
                    alertCount += 1;
                    if (alertCount == 5) reset(true);
                    else nextAlertTime = currentTime + alertCount * ALERT_RESET_INTERVAL_MILLIS;

                }
            }
        }
    }

    public synchronized void stop() {
        reset(false);
    }
}
