package com.opera.max.ads.google;

import com.opera.max.ads.AdConfig;
import com.opera.max.ads.AdConsentManager;
import com.opera.max.ads.AdManager;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;

/**
 * The app's setup of Google Mobile Ads: whether it is ready, which ad units it uses and the
 * consent extras that every request carries. An instance is the Google ads manager of one
 * placement: it asks Google's native-ad loader for the placement's ads, and each GoogleNativeAd
 * reports to it.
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

    private final AdConfig.AdPlacement placement;

    public AdManagerImpl(AdConfig.AdPlacement placement) {
        this.placement = placement;
    }

    /**
     * Asks for one native ad of the placement; the ad tells onAdLoaded or onAdFailed how the load
     * ended. False, with nothing asked, where ads are not supported.
     */
    public boolean load() {
        ensureInitialized();
        if (!initialized) {
            return false;
        }
        GoogleNativeAd ad = new GoogleNativeAd(this, placement);
        S1.f_2.a_2 builder = new S1.f_2.a_2();
        applyRequestSettings(builder);
        applyRequestExtras(builder);
        new S1.e_2(placement.slot.key, ad, ad).a(builder.c());
        return true;
    }

    AdManager.AdSource getType() {
        return placement.slot;
    }

    void onAdLoaded(GoogleNativeAd ad, AdManager.AdSource slot) {
        AdManager.getInstance(slot).onAdLoaded(ad);
    }

    void onAdFailed(AdManager.AdSource slot, int reason) {
        AdManager.log("no ad : slot=" + slot.key + ", reason=" + reason);
        AdManager.getInstance(slot).onLoadFailed();
    }

    void onAdDisplayed(GoogleNativeAd ad) {
        AdManager.log("displayed : " + ad);
    }

    void onAdClicked(GoogleNativeAd ad) {
        AdManager.log("clicked : " + ad);
    }

    void onAdMuted(GoogleNativeAd ad) {
        AdManager.log("muted : " + ad);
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
