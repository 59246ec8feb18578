/*
 * Runs with the account app absent. SamsungAccountClient.isAvailable() is false, and starting a
 * SaLogin.Session returns SaLogin.Result.Unspecified. openProfile falls back to starting
 * SaUserProfileBrowserActivity, with the profile page in its url extra.
 */
package com.opera.max.samsungaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.seldevo.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class SamsungAccountClientTest {
    @Test
    public void withoutTheAccountAppSignInFailsAndTheProfileOpensInTheBrowser() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(SamsungAccountClient.isAvailable());

        // Every callback method throws AssertionError, so start must return its result without
        // calling any of them.
        SaLogin.Callback cb = new SaLogin.Callback() {
            public void onSaEvent(SaLogin.Event event) { throw new AssertionError(); }
            public void onSaResult(SaLogin.Result result) { throw new AssertionError(); }
            public boolean startActivityFor(SaLogin.Request request, Intent intent) { throw new AssertionError(); }
            public void onRegisterDevice(String saIdToken, VpnManager.UserInfo saUser) { throw new AssertionError(); }
        };
        assertEquals(SaLogin.Result.Unspecified, new SaLogin.Session().start(cb));

        // A null second argument is accepted and still leads to the browser fallback.
        SamsungAccountClient.openProfile(ctx, null);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SaUserProfileBrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://account.samsung.com/membership/contents/profile/profile-gate", opened.getStringExtra("url"));
    }
}
