/*
 * Tests the ad manager's consent checks and its rewarded ad sessions in Robolectric. Consent is
 * checked on a plain Activity, and the next started activity shows whether a consent screen was
 * opened. The last test writes a client configuration entry that lists two rewarded units, then
 * requests a session and collects each result the callback reports.
 */
package com.opera.max.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Test
    public void mainScreenAsksForConsentOnceAndNoAdLoads() {
        // A bare Activity is enough, because only what it starts is checked.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(main);

        // True means a consent screen was started; the next line shows that it is
        // EUConsentActivity.
        assertTrue(AdManager.showConsentIfNeeded(main, new Intent()));
        assertEquals(EUConsentActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The ad SDK stand-ins load nothing: no reward ad and no session for it.
        assertFalse(AdTypes.getManager().hasAdFor(AdTypes.AdType.AddPrivacyTime));
        // createSession returns null when no ad is available for the type.
        assertNull(AdTypes.getManager().createSession(AdTypes.AdType.AddPrivacyTime));
    }

    @Test
    public void anAnsweredConsentIsAskedAgainOnlyWhenForced() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Storing a legacy answer of true makes the consent manager report personalized ads.
        LegacyConsent.setAnswer(true);
        assertEquals(AdManager.AdProvider.AdStatus.Personalized, AdConsentManager.getInstance().getAdType());

        // With an answer stored, the check returns false and starts nothing.
        assertFalse(AdManager.showConsentIfNeeded(main, new Intent()));
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        // Returns true even though an answer is stored, which is the forced path the test name
        // refers to.
        assertTrue(AdManager.showChargeScreenConsent(main));
    }

    @Test
    public void configuredRewardedUnitsAreAskedInTurnAndTheirNoFillEndsTheSession() {
        // The client configuration names an AdMob rewarded unit, then a rewarded interstitial one.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.opera.max.client_configuration", 0).edit()
                .putString("ads.rewarded.AddPrivacyTime", "AdMob|unit-1,AdMobInterstitial|unit-2").commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdTypes.AdResult> results = new ArrayList<>();
        // As RVAdActivity asks, resumed and past its show delay.
        AdTypes.getManager().createSession(AdTypes.AdType.AddPrivacyTime).request(new AdTypes.AdRequest() {
            public boolean isResumed() {
                return true;
            }

            public Activity getActivity() {
                return screen;
            }

            public long getRemainingDelay() {
                return 0;
            }

            public boolean isConnected() {
                return false;
            }
        }, (result, config) -> results.add(result));
        // Idling runs the queued load attempts for both units.
        ShadowLooper.idleMainLooper();
        // Exactly two results, in order: the first unit's no-fill reports TryNext and passes on to
        // the second, whose no-fill ends the session with Error.
        assertEquals(Arrays.asList(AdTypes.AdResult.TryNext, AdTypes.AdResult.Error), results);
    }
}
