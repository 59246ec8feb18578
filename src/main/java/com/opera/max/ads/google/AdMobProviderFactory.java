/*
 * Picks the AdMob ad source for a config: AdMob gets AdMobRewardedAd and AdMobInterstitial gets
 * AdMobRewardedInterstitialAd. It returns null for any other provider, when AdManagerImpl is still
 * not initialized after ensureInitialized, or when consent blocks AdMob.
 */
package com.opera.max.ads.google;

import com.opera.max.ads.AdConsentManager;
import com.opera.max.ads.AdTypes;

public class AdMobProviderFactory implements AdTypes.AdProviderFactory {
    @Override
    public AdTypes.AdSource createAdProvider(AdTypes.AdConfig adConfig) {
        if (adConfig.provider != AdTypes.AdProviderType.AdMob && adConfig.provider != AdTypes.AdProviderType.AdMobInterstitial) {
            return null;
        }

        AdManagerImpl.ensureInitialized();
        if (!AdManagerImpl.initialized) {
            return null;
        }

        if (AdConsentManager.getInstance().getConsentStatus().isAdMobBlocked()) {
            return null;
        }

        // Only the two AdMob types pass the first check, so the else branch always means
        // AdMobInterstitial.
        if (adConfig.provider == AdTypes.AdProviderType.AdMob) {
            return new AdMobRewardedAd(adConfig);
        } else {
            return new AdMobRewardedInterstitialAd(adConfig);
        }
    }
}
