package com.opera.max.web;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Recorded usage is read back by network, and live trackers hear of new records. */
@RunWith(RobolectricTestRunner.class)
public class WebUsageManagerTest {
    private static WebUsage.UsageFilter filter(DataMode mode) {
        return new WebUsage.UsageFilter.Builder(mode.getCarriers()).build();
    }

    @Test
    public void recordedUsageIsReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        WebUsageManager manager = WebUsageManager.getInstance(app);
        TimeSpan hours = new TimeSpan(TimeSpan.now() - 3600_000L, 7200_000L);
        long before = manager.loadUsage(hours, filter(DataMode.Mobile), null).takeCounter().getReceived();
        int[] fired = new int[1];
        WebUsage.SummaryTracker live = manager.loadUsage(hours, filter(DataMode.Mobile), new WebUsage.Notifier() {
            @Override
            public void fire(WebUsage.TrackerBase tracker) {
                fired[0]++;
            }
        });
        manager.execute(() -> { }, true);
        live.setActive(true);
        live.takeCounter();

        manager.recordSession(RoamingStateMonitor.RoamingState.ROAMING_NO, false, 1000, 10);
        manager.execute(() -> { }, true);
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1000, manager.loadUsage(hours, filter(DataMode.Mobile), null).takeCounter().getReceived());
        assertEquals(0, manager.loadUsage(hours, filter(DataMode.Wifi), null).takeCounter().getReceived());
        assertEquals(1, fired[0]);
        assertEquals(before + 1000, live.takeCounter().getReceived());
    }
}
