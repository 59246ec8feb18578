/*
 * Keeps the app's FCM topic subscriptions in line with its current state: app version, Android
 * version, language, country, device model, flags and extra topics from Preferences. A singleton
 * tracks locale and country, and the listener classes call its static on* methods when the locale,
 * network, telephony service state or preferences change. The locale and country callbacks
 * republish only when a value changed, while a preferences change always republishes. start()
 * registers the listeners and publishes right away; before that, one delayed refresh runs a minute
 * after construction. Publishing happens only while topics are enabled, and the last published
 * list is kept in settings so that topics no longer in the list can be unsubscribed.
 */
package com.opera.max.fcm.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.ui.StringUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.ServiceStateMonitor;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import config.Preferences;

public class FcmTopicManager {
    /**
     * The country comes from the network first, then the SIM, then the default locale; the first
     * two are stored as upper-case ISO codes.
     */
    private static class CountryInfo {
        private String localeCountry = "";
        private String networkCountry;
        private String simCountry;

        CountryInfo(TelephonyManager tm) {
            updateCountry(tm);
        }

        String getCountry2() {
            if (networkCountry != null) {
                return networkCountry;
            }
            if (simCountry != null) {
                return simCountry;
            }
            return localeCountry;
        }

        /**
         * Returns whether the combined country changed. Network and SIM values are overwritten
         * only by non-empty readings, so a lost signal keeps the last known code, and telephony
         * errors are ignored. For example, a network reading of "de" is stored as "DE", and a
         * change from "US" to "DE" returns true.
         */
        boolean updateCountry(TelephonyManager tm) {
            boolean changed = false;
            String country2 = getCountry2();
            try {
                if (tm != null) {
                    String net = StringUtils.nullIfEmpty(tm.getNetworkCountryIso());
                    if (net != null) {
                        networkCountry = net.toUpperCase(Locale.US);
                    }
                    String sim = StringUtils.nullIfEmpty(tm.getSimCountryIso());
                    if (sim != null) {
                        simCountry = sim.toUpperCase(Locale.US);
                    }
                }
            } catch (Exception ignored) {
            }
            localeCountry = StringUtils.nullToEmpty(Locale.getDefault().getCountry());
            if (!StringUtils.equals(country2, getCountry2())) {
                changed = true;
            }
            return changed;
        }
    }

    private final LocaleUtils.LocaleListener localeListener = new LocaleChangeListener(this);
    private final CountryInfo countryInfo;
    final private ServiceStateMonitor serviceStateMonitor;
    private final ConnectivityMonitor.NetworkListener connectivityListener =
            new ConnectivityListener(this);
    private final Preferences.ChangeListener topicUpdateListener =
            new TopicUpdateListener(this);
    private final String appVersion;

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static FcmTopicManager instance;
    /**
     * The last seen language code, empty when there is none; hasLocaleChanged compares against it.
     */
    private String locale;
    /**
     * enabled gates publishing; started tracks whether the listeners are registered. The two are
     * set independently.
     */
    private boolean enabled;
    private boolean started;

    private final Runnable refreshRunnable = new RefreshRunnable(this);

    private FcmTopicManager() {
        appVersion = appVersionName();
        locale = currentLocale();
        serviceStateMonitor = ServiceStateMonitor.create(new ServiceStateListener(this));
        // Built after the monitor because it reads the monitor's TelephonyManager.
        countryInfo = new CountryInfo(serviceStateMonitor.getTelephonyManager());

        // Do the initial refresh 1 min after this
        // instance has been constructed.
        mainHandler().postDelayed(refreshRunnable, 60000);
    }

    private static Handler mainHandler() {
        return MainThread.getInstance().getHandler();
    }

    public static void onLocaleChanged(FcmTopicManager topicManager) {
        topicManager.refreshOnLocaleChange();
    }

    public static void onScheduledRefresh(FcmTopicManager topicManager) {
        topicManager.refreshAll();
    }

    public static void onConnectivityChanged(FcmTopicManager topicManager,
                                             NetworkInfo networkInfo) {
        topicManager.refreshOnConnectivity(networkInfo);
    }

    public static void onSubscriptionChanged(FcmTopicManager topicManager) {
        topicManager.publishTopics();
    }

    public static void onServiceStateChanged(FcmTopicManager topicManager,
                                             ServiceState serviceState) {
        topicManager.refreshOnServiceState(serviceState);
    }

    /**
     * Constructs the instance on the first call; construction schedules the delayed refresh.
     */
    public static FcmTopicManager getInstance() {
        if (instance == null) {
            instance = new FcmTopicManager();
        }
        return instance;
    }

    private static String currentLocale() {
        return StringUtils.nullToEmpty(LocaleUtils.getLanguageCode());
    }

    private static String appVersionName() {
        try {
            Context context = BoostApplication.getAppContext();
            PackageManager pm = context.getPackageManager();
            String versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            return StringUtils.nullToEmpty(versionName);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Both checks must run because each one updates stored state; with || a locale change would
     * leave the country unrefreshed until a later call.
     */
    private void refreshOnLocaleChange() {
        // bitwise-or is intentional here
        if (hasLocaleChanged() | hasCountryChanged()) {
            publishTopics();
        }
    }

    /**
     * The service state itself is ignored; it only prompts a fresh country reading.
     */
    private void refreshOnServiceState(ServiceState serviceState) {
        if (hasCountryChanged()) {
            publishTopics();
        }
    }

    private void refreshOnConnectivity(NetworkInfo networkInfo) {
        if (hasCountryChanged()) {
            publishTopics();
        }
    }

    private void setServiceStateListening(boolean listening) {
        serviceStateMonitor.setListening(listening);
    }

    /**
     * The results are discarded: these calls only bring locale and country up to date before an
     * unconditional publish.
     */
    private void refreshAll() {
        hasLocaleChanged();
        hasCountryChanged();
        publishTopics();
    }

    private boolean hasCountryChanged() {
        return countryInfo.updateCountry(serviceStateMonitor.getTelephonyManager());
    }

    private boolean hasLocaleChanged() {
        String current = currentLocale();
        if (!StringUtils.equals(locale, current)) {
            locale = current;
            return true;
        }
        return false;
    }

    private void publishTopics() {
        if (!enabled) {
            return;
        }

        ArrayList<String> topics = new ArrayList<>();
        topics.add("all");
        if (SettingsFacade.isFirstRunShown()) {
            topics.add("fre_was_shown");
        }
        topics.add("clientVersion_" + appVersion);
        topics.add("androidVersion_" + Build.VERSION.SDK_INT);
        topics.add("lang_" + locale);
        topics.add("country_" + countryInfo.getCountry2());
        // Each run of characters other than letters, digits and -_.~% becomes a single underscore,
        // so "Pixel 7 (Pro)" yields "deviceModel_Pixel_7_Pro_".
        topics.add(("deviceModel_" + Build.MODEL).replaceAll("[^a-zA-Z0-9\\-_.~%]+", "_"));
        String s_secure = FeatureFlags.getInstance().isSecure() ? "s_secure" : null;
        if (s_secure != null) {
            topics.add(s_secure);
        }
        topics.addAll(Preferences.getInstance().getTopics());

        // Topics published last time but missing now are unsubscribed. Every current topic is
        // subscribed again, and the stored list is replaced.
        List<String> publishedTopics = StringUtils.splitList(
                SettingsFacade.getSettings().fcmTopics.getValue());
        publishedTopics.removeAll(topics);

        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        for (String topic : publishedTopics) {
            fm.unsubscribeFromTopic(topic);
        }
        for (String topic : topics) {
            fm.subscribeToTopic(topic);
        }
        String value = StringUtils.joinList(topics.toArray(new String[0]));
        SettingsFacade.getSettings().fcmTopics.setValue(value);
    }


    /**
     * Enabling publishes at once only after start(). Disabling stops later publishing but leaves
     * the current subscriptions in place.
     */
    public void setTopicsEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (started && enabled) {
                publishTopics();
            }
        }
    }

    /**
     * The pending initial refresh is cancelled because refreshAll runs immediately; a second call
     * has no effect.
     */
    public void start() {
        if (!started) {
            started = true;
            Handler handler = mainHandler();
            handler.removeCallbacks(refreshRunnable);
            setServiceStateListening(true);
            LocaleUtils.getInstance().addListener(localeListener);
            ConnectivityMonitor.getInstance(BoostApplication.getAppContext())
                    .addListener(connectivityListener);
            Preferences.getInstance().addListener(topicUpdateListener);
            refreshAll();
        }
    }

    /**
     * Unregisters the listeners; the topics stay subscribed and no refresh is rescheduled.
     */
    void stop() {
        if (started) {
            started = false;
            Preferences.getInstance().removeListener(topicUpdateListener);
            setServiceStateListening(false);
            ConnectivityMonitor.getInstance(BoostApplication.getAppContext())
                    .removeListener(connectivityListener);
            LocaleUtils.getInstance().removeListener(localeListener);
        }
    }
}
