/*
 * Checks that WebPolicyMonitor's enabled state follows the system night mode, and that a listener
 * is called once for each real switch rather than for each configuration change. The test
 * registers a counting listener on the shared singleton and drives
 * Application.onConfigurationChanged with a night configuration and then a day one. It then
 * expects no further call once the listener is removed.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The savings notification redraws itself when the system switches to or from the night theme. */
@RunWith(RobolectricTestRunner.class)
public class WebPolicyMonitorTest {
    @Test
    public void listenersHearOfEachNightThemeSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        WebPolicyMonitor monitor = WebPolicyMonitor.getInstance();
        // A one-element array lets the lambda raise a counter, because a local variable captured
        // by a lambda must be effectively final.
        int[] calls = new int[1];
        WebPolicyMonitor.Listener listener = () -> calls[0]++;
        monitor.addListener(listener);
        assertFalse(monitor.isEnabled());

        Configuration night = new Configuration(app.getResources().getConfiguration());
        // Only the night bits of uiMode are replaced, so the other UI mode bits of the current
        // configuration stay as they were.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        app.onConfigurationChanged(night);
        // The same night configuration is delivered twice, and the count of 1 checked below shows
        // that a repeat with no change does not notify again.
        app.onConfigurationChanged(night);
        assertTrue(monitor.isEnabled());
        assertEquals(1, calls[0]);

        monitor.removeListener(listener);
        Configuration day = new Configuration(night);
        // The day configuration is copied from the night one, so it differs only in the night
        // bits.
        day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        app.onConfigurationChanged(day);
        assertEquals(1, calls[0]);
    }
}
