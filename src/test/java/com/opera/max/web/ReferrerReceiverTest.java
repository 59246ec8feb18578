/*
 * Sends the store's install-referrer broadcast with a referrer extra, and after the main looper
 * drains reads it back through ReferrerReceiver.getReferrer.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The store's install referrer is kept for the preinstall handler to fall back on. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    @Test
    public void installReferrerIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        // The broadcast is only delivered once the main looper is idled, so the read must come
        // after this.
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=store", ReferrerReceiver.getReferrer(app));
    }
}
