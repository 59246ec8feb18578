package com.opera.max.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.opera.max.BoostApplication;
import com.opera.max.util.SimCardTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The user's country as the SIM card or the mobile network tells it, whether ad consent law
 * applies there, and the consent that the consent form stored under the IAB TCF keys.
 */
public class AdCountryUtils implements SimCardTracker.CarrierListener {

    /**
     * The EEA, the United Kingdom and Switzerland, where ads need consent.
     */
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO", "GB", "CH"));

    public interface Listener {
        void onCountryChanged();
    }

    /**
     * The purposes of the IAB TCF consent string, one digit a purpose, "1" for granted.
     */
    public static final class ConsentInfo {
        private final String tcString;
        private final String purposes;

        private ConsentInfo(String tcString, String purposes) {
            this.tcString = tcString;
            this.purposes = purposes;
        }

        private boolean hasPurpose(int purpose) {
            return purposes.length() >= purpose && purposes.charAt(purpose - 1) == '1';
        }

        /** Store and access information on a device (purpose 1). */
        public boolean canStoreData() {
            return hasPurpose(1);
        }

        public boolean canUseStorage() {
            return canStoreData();
        }

        /** Personalised ads: storage, an ads profile and ads chosen from it (purposes 1, 3, 4). */
        public boolean isAllowed() {
            return hasPurpose(1) && hasPurpose(3) && hasPurpose(4);
        }

        /** Measure ad performance (purpose 7). */
        public boolean canMeasure() {
            return hasPurpose(7);
        }

        public boolean isKnown() {
            return !tcString.isEmpty();
        }

        /** Every purpose has an answer. */
        public boolean isFinal() {
            return purposes.length() >= 10;
        }
    }

    private final Listener listener;
    private String country;
    private boolean tracking;

    public AdCountryUtils(Listener listener) {
        this.listener = listener;
        this.country = getCountryCode();
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) BoostApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String normalize(String country) {
        return country == null || isInvalidCountry(country.toUpperCase(Locale.US)) ? null : country.toUpperCase(Locale.US);
    }

    public static String getSimCountry(TelephonyManager manager) {
        return manager != null ? normalize(manager.getSimCountryIso()) : null;
    }

    public static boolean isInvalidCountry(String country) {
        return country == null || !country.matches("[A-Z]{2}");
    }

    public static String getFallbackCountry() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    /**
     * The SIM's country, else the mobile network's; null when neither is known.
     */
    public static String getCountryCode() {
        TelephonyManager manager = getTelephonyManager();
        String country = getSimCountry(manager);
        if (country == null && manager != null) {
            country = normalize(manager.getNetworkCountryIso());
        }
        return country;
    }

    public boolean isCountryUnknown() {
        return country == null;
    }

    public boolean isInEu() {
        return country != null && CONSENT_COUNTRIES.contains(country);
    }

    /**
     * Reads the country again; true when it changed since the last read.
     */
    public boolean needsRefresh() {
        String current = getCountryCode();
        if (current == null ? country == null : current.equals(country)) {
            return false;
        }
        country = current;
        return true;
    }

    /**
     * Null until a consent form has stored a consent string.
     */
    public ConsentInfo getConsentInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BoostApplication.getAppContext());
        String tcString = prefs.getString("IABTCF_TCString", null);
        if (tcString == null) {
            return null;
        }
        return new ConsentInfo(tcString, prefs.getString("IABTCF_PurposeConsents", ""));
    }

    /**
     * Follows SIM changes while tracking; the listener hears of each change of country.
     */
    public void startTracking() {
        SimCardTracker tracker = SimCardTracker.getInstance();
        if (!tracking && tracker != null) {
            tracking = true;
            tracker.addCarrierListener(this);
        }
    }

    public void stopTracking() {
        SimCardTracker tracker = SimCardTracker.getInstance();
        if (tracking && tracker != null) {
            tracking = false;
            tracker.removeCarrierListener(this);
        }
    }

    @Override
    public void onCarrierChanged() {
        if (needsRefresh()) {
            listener.onCountryChanged();
        }
    }
}
