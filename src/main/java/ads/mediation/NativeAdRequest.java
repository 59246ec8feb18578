/*
 * Native ad request that adds native-specific settings to the base targeting: ad options, whether
 * images and app-install ads are wanted, mediation extras and the requested size.
 */
package ads.mediation;

import java.util.Map;

import adformats.NativeAdSize;
import nativeads.NativeAdOptions;

public interface NativeAdRequest extends MediationAdRequest {
    NativeAdOptions getNativeAdOptions();
    boolean isRequestingImages();
    Map getMediationExtras();
    boolean isRequestingAppInstallAds();

    NativeAdSize getAdSize();
}
