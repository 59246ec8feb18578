/*
 * Starts SaUserProfileBrowserActivity with a url extra. Setup must fire an ACTION_VIEW intent for
 * that url while the screen stays open, and coming back to the screen, simulated by pause and
 * resume, must finish it.
 */
package com.opera.max.samsungaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaUserProfileBrowserActivityTest {
    @Test
    public void opensTheProfilePageThenClosesOnReturn() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SaUserProfileBrowserActivity.class)
                .putExtra("url", "https://account.example/profile");
        ActivityController<SaUserProfileBrowserActivity> c =
                Robolectric.buildActivity(SaUserProfileBrowserActivity.class, start).setup();

        Intent opened = Shadows.shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://account.example/profile", opened.getDataString());
        assertFalse(c.get().isFinishing());

        // The pause and resume stand for the user returning from the opened page. The activity
        // finishes on this resume but not on the first resume during setup.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }
}
