/*
 * Registers a listener that records every NetworkInfo it is given, makes Robolectric's
 * connectivity manager report a connected Wi-Fi network, and sends the connectivity-change
 * broadcast. It then checks the last network heard and the monitor's Wi-Fi and mobile flags.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** A connectivity broadcast refreshes the cached network and tells the listeners. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {
    @Test
    public void connectivityChangeReachesListeners() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(app);
        List<NetworkInfo> heard = new ArrayList<>();
        // The listener may be called more than once, so every call is collected and only the last
        // network heard is checked.
        monitor.addListener(heard::add);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, so the refresh the broadcast triggers
        // reads Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertFalse(heard.isEmpty());
        assertEquals(ConnectivityManager.TYPE_WIFI, heard.get(heard.size() - 1).getType());
        assertTrue(monitor.isWifiConnected());
        // With Wi-Fi active, the mobile flag must stay false.
        assertFalse(monitor.isMobileConnected());
    }
}
