/*
 * Registers two listeners, one that counts clock jumps and one that records every event code. It
 * then sends a time-zone broadcast and writes the 12/24-hour system setting. The jump count must
 * be 1, and the event list must hold CHANGE_TIME then CHANGE_FORMAT in that order.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Clock jumps reach every listener; a 12/24-hour switch reaches only those that hear every change. */
@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest {
    @Test
    public void dateTimeBroadcastsAndFormatChangeReachListeners() {
        Application app = RuntimeEnvironment.getApplication();
        int[] jumps = new int[1];
        List<Integer> events = new ArrayList<>();
        // The cast chooses which addListener overload the lambda goes to.
        TimeManager.getInstance().addListener((TimeManager.TimeChangeListener) () -> jumps[0]++);
        // This listener records the event code of each call it receives.
        TimeManager.getInstance().addListener(new TimeManager.TimeListener() {
            @Override
            public void onTimeEvent(int event) {
                events.add(event);
            }
        });

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        // The format change comes from writing the system setting, not from a broadcast, so the
        // manager is shown to follow the setting itself.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        ShadowLooper.idleMainLooper();
        assertEquals(1, jumps[0]);
        assertEquals(List.of(TimeManager.CHANGE_TIME, TimeManager.CHANGE_FORMAT), events);
    }
}
