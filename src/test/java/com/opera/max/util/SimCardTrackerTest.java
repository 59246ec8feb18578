/*
 * Drives `SimCardTracker` through the SIM state broadcast while a shadowed `TelephonyManager`
 * supplies the SIM state and operator. It counts calls to the carrier listener and the SIM state
 * listener separately. The SIM goes from absent to ready with a carrier, then back to absent. Each
 * step checks the tracked carrier, the ready flag and both counts.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.opera.max.BoostUIServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimCardTrackerTest {
    @Test
    public void simBroadcastRefreshesTheCarrierAndKeepsItWhenTheSimGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Set before `initInstance` so the tracker starts from an absent SIM.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        SimCardTracker tracker = SimCardTracker.initInstance(app);
        // Slot 0 counts carrier changes and slot 1 counts SIM state changes. An array is used
        // because lambdas cannot assign local variables.
        int[] calls = new int[2];
        tracker.addCarrierListener(() -> calls[0]++);
        tracker.addSimStateListener(() -> calls[1]++);

        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("26201");
        // The broadcast goes straight to the tracker's receiver class, and draining the looper
        // runs what it posted before the asserts.
        BoostUIServiceTest.deliver(app, new Intent("android.intent.action.SIM_STATE_CHANGED"), SimCardTracker.SimStateChangeReceiver.class);
        ShadowLooper.idleMainLooper();
        assertEquals("26201", tracker.getMccMnc());
        assertTrue(tracker.isSimReady());
        // One broadcast gives exactly one call to each listener.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);

        // The SIM goes: its state changes, the last known carrier stays.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        BoostUIServiceTest.deliver(app, new Intent("android.intent.action.SIM_STATE_CHANGED"), SimCardTracker.SimStateChangeReceiver.class);
        ShadowLooper.idleMainLooper();
        assertFalse(tracker.isSimReady());
        assertEquals("26201", tracker.getMccMnc());
        // The carrier count stays at 1 while the state count reaches 2, so losing the SIM does not
        // count as a carrier change.
        assertEquals(1, calls[0]);
        assertEquals(2, calls[1]);
    }
}
