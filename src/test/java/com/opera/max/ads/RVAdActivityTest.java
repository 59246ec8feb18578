/*
 * Tests the rewarded ad screen and the two ad-host screens in Robolectric. The rewarded screen
 * gets an intent carrying the ad type and must finish during setup while the VPN has a disconnect
 * reason. The ad-host screens must open a link they are given unchanged, and stay open.
 */
package com.opera.max.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.opera.max.ads.facebook.FbAffinityAudienceNetworkActivity;
import com.opera.max.ads.google.CustomAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RVAdActivityTest {
    @Test
    public void closesAtOnceWhileTheVpnCannotRun() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RVAdActivity.class);
        // writeToIntent stores the ad type in the intent for RVAdActivity to read.
        AdTypes.AdType.AddPrivacyTime.writeToIntent(intent);
        // The VPN's native library is not in this build, so the reward ad is not offered.
        assertTrue(com.opera.max.web.VpnStateController.getInstance(RuntimeEnvironment.getApplication()).hasDisconnectReason());
        // The activity is already finishing right after setup, so it closes before showing
        // anything.
        assertTrue(Robolectric.buildActivity(RVAdActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void adScreensOpenAndPassOnWhatTheirAdOpens() {
        CustomAdActivity google = Robolectric.buildActivity(CustomAdActivity.class).setup().get();
        // No rewriter takes the ad's click, so it opens as it is.
        google.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/offer")));
        // The started intent keeps the very URL, so no rewriting took place.
        assertEquals("https://example.com/offer", Shadows.shadowOf(google).getNextStartedActivity().getDataString());
        // The second ad-host screen stays open after setup.
        assertFalse(Robolectric.buildActivity(FbAffinityAudienceNetworkActivity.class).setup().get().isFinishing());
    }
}
