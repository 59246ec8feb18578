/*
 * Callbacks through which a mediated banner reports its lifecycle: load success or failure,
 * opening, closing, clicks with URL and asset id, and leaving the app, each passing the adapter
 * that raised it.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

import adsdk.AdError;

public interface BannerAdListener {
    void onBannerLoaded(MediationBannerAdapter adapter);
    void onBannerClosed(MediationBannerAdapter adapter);
    void onBannerOpened(MediationBannerAdapter adapter);
    void onBannerFailedToLoad(MediationBannerAdapter adapter, AdError errorCode);
    void onBannerLeftApplication(MediationBannerAdapter adapter);
    void onBannerClicked(MediationBannerAdapter adapter, String clickUrl, String assetId);
}
