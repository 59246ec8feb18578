package com.opera.max.ads.google;

import com.opera.max.ads.AdConsentManager;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;

/**
 * The app's setup of Google Mobile Ads: whether it is ready, which ad units it uses and the
 * consent extras that every request carries.
 */
public final class AdManagerImpl {

    public enum AdUnitMode {
        Production,
        TestAdUnit
    }

    static boolean initialized;

    /**
     * Google's own test ad units instead of the configured ones, when the server says so.
     */
    static AdUnitMode adUnitMode = AdUnitMode.Production;

    private AdManagerImpl() {
    }

    /**
     * Ads need ad support on the device; the ad unit mode is read once with it.
     */
    static synchronized void ensureInitialized() {
        if (!initialized && AdTiming.areAdsSupported()) {
            adUnitMode = ClientConfiguration.getInstance().getBoolean("ads.admob.test.units", false) ?
                    AdUnitMode.TestAdUnit : AdUnitMode.Production;
            initialized = true;
        }
    }

    /**
     * Without consent to personalised ads the request asks for non-personalised ones ("npa").
     */
    static void applyRequestSettings(S1.f_2.a_2 builder) {
        if (!AdConsentManager.getInstance().getConsentStatus().isPersonalized()
                && !AdConsentManager.getInstance().getConsentStatus().usesIabTcf()) {
            builder.b("npa", "1");
        }
    }

    /**
     * Under restricted consent the request asks for restricted data processing ("rdp").
     */
    static void applyRequestExtras(S1.f_2.a_2 builder) {
        if (AdConsentManager.getInstance().getConsentStatus().isRestricted()) {
            builder.b("rdp", "1");
        }
    }
}
