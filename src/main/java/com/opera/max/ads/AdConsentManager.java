/*
 * Picks one of two consent providers, GoogleUmpConsent for users that AdCountryUtils places in the
 * EU and LegacyConsent for everyone else, and forwards most AdProvider calls to the active one. A
 * single lazily created instance owns both providers and the country tracker. refreshConsent
 * updates both providers, recomputes the mode and, when the mode or consent level changed,
 * disables ads, calls onConsentGranted and reloads ads through AdManager as needed. canShowAd may
 * start a consent request and refresh before it delegates. The can* queries read the tracker's
 * ConsentInfo directly.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import app.ui.StringUtils;

public class AdConsentManager implements AdManager.AdProvider {

    private enum ConsentMode {

        EUConsent,
        GoogleUMP;

        boolean isGoogleUmp() {
            return this == GoogleUMP;
        }
    }

    /**
     * Created on the first getInstance call and never replaced.
     */
    private static AdConsentManager instance;

    /**
     * Fixed at construction: true only when at least one ad placement is registered and AdTiming
     * reports that ads are supported. Later changes to the placements do not update it.
     */
    private final boolean enabled;
    private final AdCountryUtils consentInfo;
    private final LegacyConsent legacyConsent;
    private final GoogleUmpConsent googleUmp;

    private ConsentMode mode;

    private AdConsentManager() {

        enabled = !AdConfig.AdPlacementRegistry.getPlacements().isEmpty() && AdTiming.areAdsSupported();

        consentInfo = new AdCountryUtils(new CountryChangeListener(this));

        legacyConsent = new LegacyConsent(enabled, consentInfo);
        googleUmp = new GoogleUmpConsent(enabled, consentInfo);

        // refreshConsent recomputes the mode with this same rule.
        mode = consentInfo.isInEu() ?
                ConsentMode.GoogleUMP : ConsentMode.EUConsent;
    }

    /**
     * Static entry point that refreshes the given instance; the argument must not be null.
     */
    public static void refreshInstance(AdConsentManager instance) {
        instance.refreshConsent();
    }

    /**
     * Uses the fallback country when the detected code is empty as judged by StringUtils.isEmpty.
     */
    public static String getCountryCode() {

        final String code = AdCountryUtils.getCountryCode();
        return StringUtils.isEmpty(code) ?
                AdCountryUtils.getFallbackCountry() : code;
    }

    private AdManager.AdProvider getActiveProvider() {
        return mode.isGoogleUmp() ? googleUmp : legacyConsent;
    }

    public static AdConsentManager getInstance() {

        if (instance == null) {
            instance = new AdConsentManager();
        }

        return instance;
    }

    /**
     * The mode and level are captured before the providers see the new country, so the comparisons
     * below reflect the change. Example: a user moves into the EU, so the mode goes from EUConsent
     * to GoogleUMP. Ads are disabled, onConsentGranted is called if the level changed from one
     * that required consent, and ads are reloaded.
     */
    private void refreshConsent() {

        final ConsentMode prevMode = mode;
        final AdTiming.ConsentLevel prevLevel = getConsentStatus();

        // Both providers are updated, not just the active one, so a later mode switch finds the
        // other provider already current.
        googleUmp.onCountryChanged(consentInfo);
        legacyConsent.onCountryChanged(consentInfo);

        mode = consentInfo.isInEu() ?
                ConsentMode.GoogleUMP : ConsentMode.EUConsent;

        final AdTiming.ConsentLevel newLevel = getConsentStatus();

        if (prevMode != mode) {

            AdManager.setAdsEnabled(false);

            if (newLevel != prevLevel && prevLevel.isConsentRequired())
                AdManager.onConsentGranted();

            AdManager.reloadAds();
        }
        else if (newLevel != prevLevel) {

            if (newLevel.isConsentRequired()) {

                AdManager.setAdsEnabled(false);
                AdManager.reloadAds();
            }
            else if (prevLevel.isConsentRequired()) {

                AdManager.onConsentGranted();
                AdManager.reloadAds();
            }
        }
    }

    /**
     * The disabled and ad-free checks come before the active provider's status. isEnabled here is
     * the active provider's own, so it can differ from the enabled field.
     */
    @Override
    public AdStatus getAdType() {

        if (!isEnabled()) {
            return AdStatus.Disabled;
        }
        else if (UiUtils.hasPremiumFeatures()) {
            return AdStatus.AdFree;
        }

        return getActiveProvider().getAdType();
    }

    @Override
    public int getIconResId() {
        return getActiveProvider().getIconResId();
    }

    @Override
    public String getDescription(Context context) {
        return getActiveProvider().getDescription(context);
    }

    @Override
    public int getTitleResId() {
        return getActiveProvider().getTitleResId();
    }

    @Override
    public boolean showAd(Activity activity, ShowOptions options) {
        return getActiveProvider().showAd(activity, options);
    }

    /**
     * The UMP provider's maybeRequestConsent runs on every call, whatever the mode. The mode is
     * recomputed only when it started a request and the country info needs a refresh.
     */
    @Override
    public boolean canShowAd(Activity activity, ShowOptions options) {

        if (googleUmp.maybeRequestConsent(activity) &&
            consentInfo.needsRefresh()) {

            refreshConsent();
        }

        return getActiveProvider().canShowAd(activity, options);
    }

    @Override
    public String getActionLabel(Context context) {
        return getActiveProvider().getActionLabel(context);
    }

    public boolean hasValidConsent() {
        return mode.isGoogleUmp() ? googleUmp.isValid() : legacyConsent.isValid();
    }

    @Override
    public boolean isEnabled() {
        return getActiveProvider().isEnabled();
    }

    public AdTiming.ConsentLevel getConsentStatus() {
        return mode.isGoogleUmp() ?
                googleUmp.getConsentStatus() : legacyConsent.getConsentLevel();
    }

    LegacyConsent getLegacyConsent() {
        return legacyConsent;
    }

    GoogleUmpConsent getGoogleUmp() {
        return googleUmp;
    }

    /**
     * The can* methods ignore the active provider and read the tracker's ConsentInfo. Each returns
     * false when ads are not enabled or no info is available.
     */
    public boolean canPersonalize() {
        if (!enabled) return false;
        final AdCountryUtils.ConsentInfo info = consentInfo.getConsentInfo();
        return info != null && info.isAllowed();
    }

    public boolean canMeasure() {
        if (!enabled) return false;
        final AdCountryUtils.ConsentInfo info = consentInfo.getConsentInfo();
        return info != null && info.canMeasure();
    }

    public boolean canStoreData() {
        if (!enabled) return false;
        final AdCountryUtils.ConsentInfo info = consentInfo.getConsentInfo();
        return info != null && info.canStoreData();
    }

    public boolean canUseAdStorage() {
        if (!enabled) return false;
        final AdCountryUtils.ConsentInfo info = consentInfo.getConsentInfo();
        return info != null && info.canUseStorage();
    }

    /**
     * Full consent requires the info to be both known and final.
     */
    public boolean hasFullConsent() {
        if (!enabled) return false;
        final AdCountryUtils.ConsentInfo info = consentInfo.getConsentInfo();
        return info != null && info.isKnown() && info.isFinal();
    }

    /**
     * Tracking starts and stops only when ads are enabled; with enabled false both methods do
     * nothing.
     */
    public void startTracking() {
        if (enabled)
            consentInfo.startTracking();
    }

    public void stopTracking() {
        if (enabled)
            consentInfo.stopTracking();
    }
}
