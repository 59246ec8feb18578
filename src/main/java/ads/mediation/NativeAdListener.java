/*
 * Callbacks through which a mediated native ad reports its lifecycle, each naming the adapter that
 * raised it. Loading passes the filled NativeAdData, a separate callback carries a custom native
 * request, and asset-level clicks carry the click URL.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import adformats.CustomNativeAd;
import adsdk.AdError;

public interface NativeAdListener {
    void onNativeAdClosed(MediationNativeAdapter adapter);
    void onNativeAdLoaded(MediationNativeAdapter adapter, NativeAdData adData);
    void onNativeAdRequested(MediationNativeAdapter adapter, CustomNativeAd nativeRequest);
    void onNativeAdClicked(MediationNativeAdapter adapter);
    void onNativeAdImpression(MediationNativeAdapter adapter);
    void onNativeAdFailedToLoad(MediationNativeAdapter adapter, AdError errorCode);
    void onNativeAdAssetLoaded(MediationNativeAdapter adapter, CustomNativeAd appInstallAdAsset, String clickUrl);
    void onNativeAdLeftApplication(MediationNativeAdapter adapter);
}
