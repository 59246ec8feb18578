/*
 * Registers a counting listener, brings the stored locale up to date and zeroes the counter. It
 * then switches the qualifiers to French and sends the locale broadcast twice, and the count must
 * be 1.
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

/** Listeners hear of a new locale once, not of a repeated broadcast for the same one. */
@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {
    @Test
    public void localeChangeTellsListenersOnce() {
        Application app = RuntimeEnvironment.getApplication();
        int[] calls = new int[1];
        LocaleUtils.getInstance().addListener(() -> calls[0]++);
        LocaleUtils.updateLocale(app);
        ShadowLooper.idleMainLooper();
        // The counter is reset after updateLocale, so only calls caused by the French switch are
        // counted.
        calls[0] = 0;

        RuntimeEnvironment.setQualifiers("fr");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        // The second broadcast carries no new locale, so it must not add to the count.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls[0]);
    }
}
