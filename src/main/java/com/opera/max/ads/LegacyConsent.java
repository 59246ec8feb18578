package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.global.R.string;

/**
 * The app's own consent for users outside the EU: asked only while the user's country is unknown,
 * since the user may then be where consent is needed. The answer (personalised ads or not) is
 * kept in the app's preferences.
 */
class LegacyConsent implements AdManager.AdProvider {

    private static final String PREFS = "com.opera.max.ads.consent";
    private static final String KEY_PERSONALIZED = "personalized";

    private final boolean enabled;
    private boolean needConsent;

    LegacyConsent(boolean enabled, AdCountryUtils consentInfo) {
        this.enabled = enabled;
        this.needConsent = consentInfo.isCountryUnknown();
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null until the user answered.
     */
    static Boolean getAnswer() {
        SharedPreferences prefs = prefs();
        return prefs.contains(KEY_PERSONALIZED) ? prefs.getBoolean(KEY_PERSONALIZED, false) : null;
    }

    /**
     * Stores the answer; ads made under the old one are dropped and loaded anew.
     */
    static void setAnswer(boolean personalized) {
        prefs().edit().putBoolean(KEY_PERSONALIZED, personalized).apply();
        AdManager.setAdsEnabled(false);
        AdManager.reloadAds();
    }

    void onCountryChanged(AdCountryUtils consentInfo) {
        needConsent = consentInfo.isCountryUnknown();
    }

    /**
     * Valid when no consent is needed or the user has answered.
     */
    boolean isValid() {
        return !isEnabled() || getAnswer() != null || !AdTiming.getDefaultLevel().isConsentRequired();
    }

    AdTiming.ConsentLevel getConsentLevel() {
        if (!isEnabled()) {
            return AdTiming.ConsentLevel.Personalized;
        }
        Boolean answer = getAnswer();
        if (answer == null) {
            return AdTiming.getDefaultLevel();
        }
        return answer ? AdTiming.ConsentLevel.Personalized : AdTiming.ConsentLevel.NonPersonalized;
    }

    @Override
    public AdStatus getAdType() {
        if (!isEnabled()) {
            return AdStatus.Disabled;
        } else if (UiUtils.hasPremiumFeatures()) {
            return AdStatus.AdFree;
        }
        Boolean answer = getAnswer();
        if (answer == null) {
            return AdStatus.None;
        }
        return answer ? AdStatus.Personalized : AdStatus.NonPersonalized;
    }

    @Override
    public int getIconResId() {
        return GoogleUmpConsent.iconResId;
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(string.adunion_manage);
    }

    @Override
    public int getTitleResId() {
        return GoogleUmpConsent.titleResId;
    }

    @Override
    public boolean showAd(Activity activity, ShowOptions options) {
        if (isEnabled()) {
            EUConsentActivity.start(activity);
            return true;
        }
        return false;
    }

    /**
     * Asks only once unless forced.
     */
    @Override
    public boolean canShowAd(Activity activity, ShowOptions options) {
        return isEnabled() && !UiUtils.hasPremiumFeatures() && (options.force || getAnswer() == null);
    }

    @Override
    public String getActionLabel(Context context) {
        return context.getString(string.dialog_button_change);
    }

    @Override
    public boolean isEnabled() {
        return enabled && needConsent;
    }
}
