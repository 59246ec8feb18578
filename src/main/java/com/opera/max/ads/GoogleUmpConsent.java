/*
 * Consent provider for users the country tracker places in the EU: it drives a consent-information
 * request through the q3 objects and opens GoogleUMPConsentActivity to show the form.
 * maybeRequestConsent and showAd call requestConsentUpdate, which marks a request pending and
 * registers ConsentSuccessCallback and ConsentFailureCallback. Those lead to
 * onConsentUpdateSuccess or onConsentUpdateFailure, which show any form showAd queued, record a
 * ConsentRequestState and clear the pending flag. The state's age decides when a form may be shown
 * straight away, when canShowAd allows a prompt and when a new request is due.
 */
package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.global.R.drawable;
import com.opera.max.global.R.string;
import app.ui.StringUtils;

class GoogleUmpConsent implements AdManager.AdProvider {

    static final int titleResId = string.consent_settings_title;
    static final int iconResId = drawable.consent_settings_icon;

    private final boolean enabled;

    /**
     * Copied from the country tracker at construction and in onCountryChanged, not read from it
     * live.
     */
    private boolean needConsent;
    private boolean userCountryUnknown;

    /**
     * True from requestConsentUpdate until a callback finishes. Callbacks that arrive while it is
     * false only update the analytics flag.
     */
    private boolean requestPending;

    /**
     * Consent value taken right after the request was sent; onConsentUpdateSuccess compares it
     * with the current value, then clears it.
     */
    private Boolean cachedConsent;

    /**
     * Null until the first request. While null, getUserConsent returns null and
     * maybeRequestConsent allows a request even offline.
     */
    private Long lastRequestTime;

    /**
     * Null until a request completes; showAd, canShowAd and maybeRequestConsent each treat null
     * differently.
     */
    private ConsentRequestState requestState;

    /**
     * Options from a showAd call that had to wait for a request. Either callback shows the form
     * with them, if the provider is enabled, and then drops them.
     */
    private ShowOptions pendingListener;

    GoogleUmpConsent(boolean enabled, AdCountryUtils consentInfo) {

        this.enabled = enabled;

        needConsent = consentInfo.isInEu();
        userCountryUnknown = consentInfo.isCountryUnknown();

        logConsentEvent("GoogleUMPConsent::GoogleUMPConsent()",
                toString());
    }

    /**
     * Status 2 or 3 stores 1 in the consentGoogleUmp setting, any other non-zero status stores 0,
     * and status 0 leaves the setting unchanged; for example, status 1 stores 0.
     */
    private static void updateAnalyticsFlag() {

        final int status = getConsentInfo().b();

        if (status != 0) {
            final long value = status != 2 && status != 3 ? 0L : 1L;
            SettingsFacade.getSettings().consentGoogleUmp.setValue(value);
        }
    }

    /**
     * Static bridges used by the callback classes to reach the private instance handlers.
     */
    public static void onConsentUpdateStatic(GoogleUmpConsent context, Activity activity) {
        context.onConsentUpdateSuccess(activity);
    }

    public static void onConsentUpdateFailedStatic(
            GoogleUmpConsent context, Activity activity, q3.e_2 error) {
        context.onConsentUpdateFailure(activity, error);
    }

    private static Context getAppContext() {
        return BoostApplication.getAppContext();
    }

    static q3.c_2 getConsentInfo() {
        return q3.f_2.a(getAppContext());
    }

    private static q3.d_2 buildRequestParams() {
        return new q3.d_2.a_2().b(false).a();
    }

    /**
     * Returns an empty string instead of null when the preference is absent, so callers can call
     * contains on the result directly.
     */
    static String getPurposeConsents() {

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getAppContext());
        final String value = prefs.getString("IABTCF_PurposeConsents", null);

        return value != null ? value : "";
    }

    static boolean isConnected() {
        return ConnectivityMonitor.getInstance(getAppContext()).isConnected();
    }

    /**
     * Any '1' anywhere counts as personalized; an empty string yields false, so getAdType reports
     * NonPersonalized.
     */
    static boolean hasPersonalizedConsent(String purposeConsent) {
        return purposeConsent.contains("1");
    }

    private void onConsentUpdateSuccess(Activity activity) {

        updateAnalyticsFlag();

        if (!requestPending) return;

        logConsentEvent("ConsentInformation::requestConsentInfoUpdate()", "success");

        final boolean enabled = isEnabled();

        // Consent that was true when the request was sent and is false now means it was withdrawn,
        // so ads are disabled and reloaded.
        if (enabled && Clock.isTrue(cachedConsent) &&
            Clock.isFalse(getUserConsent())) {

            AdManager.setAdsEnabled(false);
            AdManager.reloadAds();
        }

        if (pendingListener != null) {

            if (enabled) {
                showConsentForm(activity, pendingListener);
            }

            pendingListener = null;
        }

        // A disabled provider or a true c() records a state with requiresConsent true, which
        // showAd treats as fresh for up to three hours. Otherwise, when online, a state with
        // requiresConsent false is recorded. Offline, the previous state is kept.
        if (!enabled || getConsentInfo().c()) {
            requestState = ConsentRequestState.createConsented();
        }
        else if (isConnected()) {
            requestState = ConsentRequestState.createUnconsented();
        }

        // Cleared last, so a repeated callback for the same request returns early.
        requestPending = false;
        cachedConsent = null;
    }

    private void onConsentUpdateFailure(Activity activity, q3.e_2 error) {

        updateAnalyticsFlag();

        if (!requestPending) return;

        logConsentEvent("ConsentInformation::requestConsentInfoUpdate()",
                "failed with message: " + error.b());

        if (pendingListener != null) {

            if (isEnabled()) {
                showConsentForm(activity, pendingListener);
            }

            pendingListener = null;
        }

        // On failure a state is recorded only when online, and only the kind with requiresConsent
        // false.
        if (isConnected()) {
            requestState = ConsentRequestState.createUnconsented();
        }

        requestPending = false;
        cachedConsent = null;
    }

    static void logConsentEvent(String event, String message) {

        if (AdManager.debugEnabled) {

            // The message is assembled but not written anywhere
            String extra = !StringUtils.isEmpty(message) ? " : " + message : "";
            new StringBuilder().append(event).append(extra);
        }
    }

    private static void showConsentForm(Activity activity, ShowOptions options) {
        if (options.useDefaultScreen) {
            GoogleUMPConsentActivity.launchDefault(activity);
        }
        else {
            GoogleUMPConsentActivity.launchWithPlacement(activity, options.placement);
        }
    }

    /**
     * Example: a request sent at time T that is still pending blocks new ones until T + 120000 ms.
     * When nothing is pending, a request is always sent.
     */
    private void requestConsentUpdate(Activity activity) {

        // A pending request is only restarted once it is two minutes old
        if (requestPending && (lastRequestTime == null ||
                Clock.now() < lastRequestTime + 120000L)) return;

        // Pending and timestamp are set before the call, so a callback that runs during it already
        // sees the request as pending.
        requestPending = true;
        lastRequestTime = Clock.now();

        getConsentInfo().a(activity, buildRequestParams(),
                new ConsentSuccessCallback(this, activity),
                new ConsentFailureCallback(this, activity));

        cachedConsent = getUserConsent();
        updateAnalyticsFlag();
    }

    @Override
    public AdStatus getAdType() {

        if (!isEnabled()) {
            return AdStatus.Disabled;
        }
        else if (UiUtils.hasPremiumFeatures()) {
            return AdStatus.AdFree;
        }

        // True consent maps to Personalized or NonPersonalized by the purpose string. False, or
        // null before the first request, gives None.
        if (Clock.isTrue(getUserConsent())) {
            return hasPersonalizedConsent(getPurposeConsents()) ?
                    AdStatus.Personalized : AdStatus.NonPersonalized;
        }

        return AdStatus.None;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getDescription(Context context) {

        String description = context.getString(string.adunion_manage);
        String tcfDescription = context.getString(string.prefs_ad_control_gdpr_link);
        return description + "\n" + tcfDescription;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public boolean showAd(Activity activity, ShowOptions options) {

        if (isEnabled()) {

            // Shows the form at once only when no request is pending and the recorded state is
            // fresh. Otherwise it queues the options and asks for an update, which may be skipped
            // if a request is pending. While enabled, it returns true in both cases.
            if (!requestPending && requestState != null && requestState.isFresh()) {

                pendingListener = null;
                showConsentForm(activity, options);
                return true;
            }

            pendingListener = options;

            requestConsentUpdate(activity);
            return true;
        }

        return false;
    }

    @Override
    public boolean canShowAd(Activity activity, ShowOptions options) {

        if (!isEnabled() || UiUtils.hasPremiumFeatures()) return false;

        // Unless forced, a recorded state that is not stale blocks the prompt; with no state yet,
        // this check is skipped. Example: a requiresConsent false state recorded at T blocks until
        // T + 300000 ms.
        if (!options.force && requestState != null) {
            if (!requestState.isStale()) return false;
        }

        // Forcing also skips the connectivity check, but consent must be exactly false; null,
        // before any request, returns false.
        return (isConnected() || options.force) && Clock.isFalse(getUserConsent());
    }

    @Override
    public boolean isEnabled() {
        return enabled && needConsent;
    }

    @Override
    public String getActionLabel(Context context) {
        return context.getString(string.dialog_button_change);
    }

    boolean isValid() {
        // Valid when the provider is disabled, consent is true, the default level needs no
        // consent, or the country is known and outside the EU.
        return !enabled || Clock.isTrue(getUserConsent()) ||
                !AdTiming.getDefaultLevel().isConsentRequired() ||
                (!userCountryUnknown && !needConsent);
    }

    boolean maybeRequestConsent(Activity activity) {

        // Offline, a request is allowed only before the first one. Returns true whenever
        // requestConsentUpdate was called, even if it returned early because a request was
        // pending.
        if (enabled && (isConnected() || lastRequestTime == null)) {

            if (requestState == null || requestState.isDue()) {

                requestConsentUpdate(activity);
                return true;
            }
        }

        return false;
    }

    AdTiming.ConsentLevel getConsentStatus() {

        // An unknown country is treated like the EU here, whereas isEnabled looks only at
        // needConsent.
        if (enabled && (needConsent || userCountryUnknown)) {

            return Clock.isTrue(getUserConsent()) ?
                    AdTiming.ConsentLevel.ManagedByIABTCF : AdTiming.getDefaultLevel();
        }

        return AdTiming.ConsentLevel.Personalized;
    }

    void refreshState() {

        // Once online, a state with requiresConsent true is replaced by one with false, which
        // canShowAd treats as stale only after 300000 ms.
        if (requestState != null && requestState.requiresConsent && isConnected()) {

            requestState = ConsentRequestState.createUnconsented();
        }
    }

    void onCountryChanged(AdCountryUtils consentInfo) {

        needConsent = consentInfo.isInEu();
        userCountryUnknown = consentInfo.isCountryUnknown();

        logConsentEvent("GoogleUMPConsent::handleUserCountryChanged()", toString());
    }

    Boolean getUserConsent() {
        // Null before the first request; afterwards, d() of the consent info, boxed.
        return lastRequestTime != null ? Boolean.valueOf(getConsentInfo().d()) : null;
    }

    @Override
    public String toString() {
        return "hasUserConsent=" + getUserConsent() +
                ", needConsent=" + needConsent +
                ", userCountryUnknown=" + userCountryUnknown;
    }

    /**
     * Timestamp of a completed request plus a requiresConsent flag; each check compares the age
     * with fixed windows. Example for isDue: a true state recorded at T is due at T + 86400000 ms,
     * a false one at T + 900000 ms.
     */
    private static class ConsentRequestState {

        private final long createdAt = Clock.now();
        private final boolean requiresConsent;

        private ConsentRequestState(boolean needsConsent) {
            requiresConsent = needsConsent;
        }

        static ConsentRequestState createUnconsented() {
            return new ConsentRequestState(false);
        }

        static ConsentRequestState createConsented() {
            return new ConsentRequestState(true);
        }

        // 5 minutes
        boolean isStale() {
            // A state with requiresConsent true is always stale; one with false becomes stale
            // after 300000 ms.
            return requiresConsent ||
                    Clock.now() >= createdAt + 300000L;
        }

        // 3 hours
        boolean isFresh() {
            // Needs requiresConsent true, an age under 10800000 ms and c() true at the time of the
            // check.
            return requiresConsent &&
                    Clock.now() < createdAt + 10800000L &&
                    getConsentInfo().c();
        }

        // 24 hours or 15 minutes
        boolean isDue() {
            return Clock.now() >= createdAt + (requiresConsent ?
                    86400000L : 900000L);
        }
    }
}
