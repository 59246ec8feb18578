/*
 * Checks that switching the system's Private DNS mode from off to hostname, seen through two
 * connectivity refreshes, reaches a registered listener exactly once and leaves the monitor
 * enabled, paused and not active. The monitor is first settled at mode off, and the main looper is
 * drained before the listener is added, so that baseline refresh is not counted.
 */
package com.opera.max.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The cards learn of the system's Private DNS through SystemDnsMonitor, refreshed on network
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemDnsMonitorTest {
    @Test
    public void tellsListenersWhenPrivateDnsIsSwitchedOn() {
        SystemDnsMonitor monitor = SystemDnsMonitor.getInstance();
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "private_dns_mode", "off");
        monitor.onConnectivityChanged();
        ShadowLooper.idleMainLooper();
        // A one-element array lets the lambda bump a counter, since a captured local must be
        // effectively final.
        int[] calls = new int[1];
        SystemDnsMonitor.DnsChangeListener listener = () -> calls[0]++;
        monitor.addListener(listener);

        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "private_dns_mode", "hostname");
        monitor.onConnectivityChanged();
        // A second refresh with no further change to the setting must not notify again; this is
        // why the expected count is 1 and not 2.
        monitor.onConnectivityChanged();
        ShadowLooper.idleMainLooper();
        monitor.removeListener(listener);

        assertEquals(1, calls[0]);
        assertTrue(monitor.isPrivateDnsEnabled());
        // The link does not resolve through it, so the app's own DNS still works.
        assertTrue(monitor.isPaused());
        assertFalse(monitor.isActive());
    }
}
