/*
 * Gives each uid a savings rate as a fraction, taken from the first available source: rates
 * measured on this device from 30 days of traffic, per-package server percentages, then built-in
 * defaults. Measured stats and the server string persist in one SharedPreferences file and are
 * read when the singleton is built, so rates are available before start. start registers for
 * configuration changes, re-applies server data and queries usage if the stats are stale; stop
 * reverses this. Stats carry the start-of-day stamp of their query, expiryTime is one day past it,
 * and a stale read schedules a refresh on the main looper.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManager.AppInfo;
import com.opera.max.web.NetworkState;
import com.opera.max.web.WebUsage.Notifier;
import com.opera.max.web.WebUsage.ProcessState;
import com.opera.max.web.WebUsage.TrackerBase;
import com.opera.max.web.WebUsage.UidCounter;
import com.opera.max.web.WebUsage.UidTracker;
import com.opera.max.web.WebUsage.UsageFilter;
import com.opera.max.web.WebUsageManager;
import com.opera.max.webapps.WebAppManager.WebAppEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.StringUtils;

public class SavingsRateCache {
    /**
     * Created lazily by getInstance.
     */
    private static SavingsRateCache instance;
    /**
     * Server percentages by package name, each from 0 up to but not including 100. The map is
     * replaced whole on every change.
     */
    private Map appRates = new HashMap();
    /**
     * Measured savings percentages by uid, held as stored, before the 3 percent floor and the
     * division by 100.
     */
    private SparseArray dailySavings = new SparseArray();
    /**
     * Stamp of the measured stats plus one day. A value of 0 means the stats are stale or were
     * never loaded.
     */
    private long expiryTime;
    /**
     * Runs on the main looper and is posted by dailyRate when the stats are stale. It does nothing
     * if stop ran before it fired.
     */
    private final LooperTask refreshHandler = new LooperTask(Looper.getMainLooper()) {
        @Override
        protected void runTask() {
            if (started) {
                queryStats();
            }
        }
    };
    private boolean started;
    private final ClientConfiguration.ConfigListener statsListener = new SavingsStatsListener(this);
    /**
     * The in-flight usage query. While it is non-null no second query starts; it is released once
     * results are read or on stop.
     */
    private UidTracker statsQuery;

    /**
     * Fixed 0.6 fractions for three package names. They are used only for apps without a web app
     * entry that have neither measured nor server rates.
     */
    private static final Map packageRateOverrides = new HashMap();
    static {
        packageRateOverrides.put("com.google.android.youtube", 0.6f);
        packageRateOverrides.put("com.google.android.apps.youtube.music", 0.6f);
        packageRateOverrides.put("com.netflix.mediaclient", 0.6f);
    }

    /**
     * Reads the persisted server rates and measured stats only. No query or listener starts until
     * start.
     */
    private SavingsRateCache() {

        this.loadServerData();
        this.loadStoredStats();
    }

    private void applyServerData() {
        SharedPreferences sharedPreferences = BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.avg_savings", 0);
        String emptyToNull = StringUtils.nullIfEmpty(AdTiming.getServerData());
        // Empty strings count as null on both sides, so an empty server value matches a missing
        // stored key and causes no write. Only on a change is the stored copy replaced and the map
        // reparsed.
        if (!StringUtils.equals(emptyToNull, StringUtils.nullIfEmpty(sharedPreferences.getString("server_data", null)))) {
            if (emptyToNull == null) {
                sharedPreferences.edit().remove("server_data").apply();
            } else {
                sharedPreferences.edit().putString("server_data", emptyToNull).apply();
            }
            this.setAppRates(parseServerData(emptyToNull));
        }
    }

    /**
     * Clears the field as well, so queryStats may start a new query afterwards.
     */
    private void cancelStatsQuery() {
        if (this.statsQuery != null) {
            this.statsQuery.release();
            this.statsQuery = null;
        }
    }

    /**
     * Serialises the stamp, then uid;percent pairs: stamp 5 with {10001: 42.5} becomes
     * "5;10001;42.5", which loadStoredStats reads back.
     */
    private static void saveStats(SparseArray sparseArray, long j) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(j);
        for (int i = 0; i < sparseArray.size(); i++) {
            stringBuilder.append(';');
            stringBuilder.append(sparseArray.keyAt(i));
            stringBuilder.append(';');
            stringBuilder.append(((Float) sparseArray.valueAt(i)).floatValue());
        }
        BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.avg_savings", 0).edit().putString("stats_data", stringBuilder.toString()).apply();
    }

    private synchronized void setAppRates(Map map) {
        this.appRates = map;
    }

    private synchronized void setDailySavings(SparseArray sparseArray, long j) {
        this.dailySavings = sparseArray;
        // 86400000 ms is one day.
        this.expiryTime = 86400000 + j;
    }

    private void updateStats(SparseArray sparseArray, long j) {
        // Saved before being installed, so the stored copy always matches the data in memory.
        saveStats(sparseArray, j);
        this.setDailySavings(sparseArray, j);
    }

    private static AppInfo findAppInfo(int n) {
        AppInfo info;
        // Null for the no-uid marker, when AppManager.peekInstance returns null, or when no app
        // matches the uid.
        if (!AppManager.isNoUid(n)) {
            final AppManager peekInstance = AppManager.peekInstance();
            if (peekInstance != null) {
                info = peekInstance.getAppByUid(n);
            } else {
                info = null;
            }
        } else {
            info = null;
        }
        return info;
    }

    private float defaultRate(AppInfo appInfo) {
        float f;
        // Web apps get 0 when basic, 0.45 when premium or above, and 0.25 otherwise. Other apps
        // get their package override, or 0 if there is none.
        final WebAppEntry webAppEntry = appInfo.getWebAppEntry();
        if (webAppEntry != null) {
            if (!webAppEntry.config.isBasic()) {
                if (webAppEntry.config.isPremiumOrAbove()) {
                    f = 0.45f;
                } else {
                    f = 0.25f;
                }
            } else {
                f = 0.0f;
            }
        } else {
            final Float n = (Float) packageRateOverrides.get(appInfo.getPackageName());
            if (n != null) {
                f = n;
            } else {
                f = 0.0f;
            }
        }
        return f;
    }

    private synchronized Float appRate(final AppInfo appInfo) {
        // Converts the server percentage to a fraction, so 30 becomes 0.3. Returns null when the
        // package has no server entry.
        final Float s = (Float) this.appRates.get(appInfo.getPackageName());
        if (s != null) {
            return s / 100.0f;
        }
        return null;
    }

    private synchronized Float dailyRate(final int n) {
        // Zeroing expiryTime means a stale read posts the refresh only once. The old values are
        // still returned until the refresh replaces them.
        if (this.expiryTime > 0L && !TimeSpan.clamped(this.expiryTime - 86400000L, 86400000L).contains(TimeSpan.now())) {
            this.expiryTime = 0L;
            this.refreshHandler.post();
        }
        Float s;
        final Float n2 = (Float)this.dailySavings.get(n);
        if (n2 != null) {
            // Measured values below 3 percent count as no saving: 2.5 gives 0, and 42.5 gives
            // 0.425.
            if (n2 >= 3.0f) {
                s = n2 / 100.0f;
            } else {
                s = 0.0f;
            }
        } else {
            s = null;
        }
        return s;
    }

    private boolean isStatsExpired() {
        synchronized (this) {
            // Once the time window has passed, expiryTime is zeroed, so later calls report stale
            // without checking the clock again.
            if (this.expiryTime <= 0L) {
                return true;
            } else if (TimeSpan.clamped(this.expiryTime - 86400000L, 86400000L).contains(TimeSpan.now())) {
                return false;
            } else {
                this.expiryTime = 0L;
                return true;
            }
        }
    }

    /**
     * The first call builds the instance, which reads SharedPreferences on the calling thread.
     */
    public static synchronized SavingsRateCache getInstance() {
        if (instance == null) {
            instance = new SavingsRateCache();
        }
        return instance;
    }

    /**
     * Unlike applyServerData, this neither compares nor writes; it only installs the persisted
     * map.
     */
    private void loadServerData() {
        final String emptyToNull = StringUtils.nullIfEmpty(BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.avg_savings", 0).getString("server_data", null));
        if (emptyToNull != null) {
            this.setAppRates(parseServerData(emptyToNull));
        }
    }

    // Keeps the savings percentage of every uid that sent at least 3 MiB.
    private void loadStatsQuery(final long n) {
        // Results that arrive after stop has released the query are dropped.
        if (this.statsQuery == null) {
            return;
        }
        final SparseArray<Float> sparseArray = new SparseArray();
        final Iterator<UidCounter> iterator = this.statsQuery.listCounters(false).iterator();
        while (iterator.hasNext()) {
            final UidCounter uidCounter = iterator.next();
            if (uidCounter.getSent() >= 3145728L) {
                // Rounds to two decimals: 42.567 becomes 4256.7, rounds to 4257, then gives 42.57.
                float percent = Math.round(uidCounter.getPercent() * 100.0f) / 100.0f;
                sparseArray.put(uidCounter.getUid(), percent);
            }
        }
        this.cancelStatsQuery();
        // Stamped with the start of day captured when the query began, not with the arrival time
        // of the results.
        this.updateStats(sparseArray, n);
    }

    private void loadStoredStats() {
        try {
            final List split = StringUtils.split(BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.avg_savings", 0).getString("stats_data", null), ';', false);
            // A valid entry is a stamp plus whole uid;percent pairs, so it has an odd count. Any
            // other count is ignored, and so is a negative stamp.
            if (split.size() % 2 == 1) {
                final SparseArray<Float> sparseArray = new SparseArray<>();
                final long long1 = Long.parseLong((String) split.get(0));
                if (long1 >= 0L) {
                    // Pairs start at index 1: the uid is at i - 1 and the percent at i.
                    for (int i = 2; i < split.size(); i += 2) {
                        sparseArray.put(Integer.parseInt((String) split.get(i - 1)), Float.parseFloat((String) split.get(i)));
                    }
                    this.setDailySavings(sparseArray, long1);
                }
            }
        } catch (Throwable t) {
            // On any parse failure the stats stay empty and stale, because setDailySavings is
            // never reached.
            t.printStackTrace();
        }
    }

    // Parses "package:percent;package:percent" pairs, keeping percentages in [0, 100).
    private static Map parseServerData(final String s) {
        final HashMap<String, Float> hashMap = new HashMap<String, Float>();
        if (!StringUtils.isEmpty(s)) {
            final Iterator<String> iterator = StringUtils.split(s, ';', false).iterator();
            while (iterator.hasNext()) {
                final List split = StringUtils.split(iterator.next(), ':', false);
                // Example: "a:30;b:150;c" keeps only a at 30. Entries without exactly one colon,
                // with an empty package, or with an unparsable or out-of-range percent are
                // skipped, and a later duplicate package replaces an earlier one.
                if (split.size() == 2) {
                    final String emptyToNull = StringUtils.nullIfEmpty((String) split.get(0));
                    final Float parseFloatOrNull = TextUtil.parseFloatOrNull(StringUtils.nullIfEmpty((String) split.get(1)));
                    if (emptyToNull != null && parseFloatOrNull != null && parseFloatOrNull >= 0.0f && parseFloatOrNull < 100.0f) {
                        hashMap.put(emptyToNull, parseFloatOrNull);
                    }
                }
            }
        }
        return hashMap;
    }

    // Loads the last 30 days of usage with savings on.
    private void queryStats() {
        // Only one query runs at a time.
        if (this.statsQuery != null) {
            return;
        }
        final long startOfToday = TimeSpan.startOfToday();
        // Without a valid start of day, an empty set stamped 0 is stored instead of running a
        // query.
        if (startOfToday > 0L) {
            (this.statsQuery = WebUsageManager.getInstance(BoostApplication.getAppContext()).loadHistory(TimeSpan.clamped(startOfToday - 2592000000L, startOfToday), new UsageFilter(-3, true, true, NetworkState.SavingsMode.ON_AND_APP_SAVINGS_ON, null, null, ProcessState.ANY), new Notifier() {
                @Override
                public void fire(final TrackerBase trackerBase) {
                    loadStatsQuery(startOfToday);
                }
            })).setActive(true);
            // If the tracker is already dirty once activated, results are read at once rather than
            // waiting for the notifier.
            if (this.statsQuery.isDirty()) {
                this.loadStatsQuery(startOfToday);
            }
        } else {
            this.updateStats(new SparseArray(), 0L);
        }
    }

    /**
     * Static entry point used by SavingsStatsListener on each configuration change.
     */
    public static void syncServerData(final SavingsRateCache savingsRateCache) {
        savingsRateCache.applyServerData();
    }

    /**
     * Returns 0 for unknown apps or apps with savings disabled. Otherwise it returns the measured
     * rate, then the server rate, then defaultRate. Example: with no measured entry and a server
     * value of 30, the result is 0.3.
     */
    public float getSavingsRate(int n) {
        float f = 0.0f;
        AppInfo appInfo = findAppInfo(n);
        if (appInfo == null || appInfo.getSavingsMode().isDisabled()) {
            return 0.0f;
        }
        Float dailyRate = dailyRate(n);
        if (dailyRate != null) {
            f = dailyRate;
        } else {
            dailyRate = appRate(appInfo);
            if (dailyRate != null) {
                f = dailyRate;
            } else {
                f = defaultRate(appInfo);
            }
        }
        return f;
    }

    /**
     * The uid's rate was measured on this device, from the last 30 days of its traffic.
     */
    public synchronized boolean hasMeasuredRate(int uid) {
        // Also true for values under 3 percent, which getSavingsRate reports as 0.
        return dailySavings.get(uid) != null;
    }

    /**
     * Calling it twice has no extra effect. Each fresh start re-applies server data but queries
     * usage only when the stats are stale.
     */
    public void start() {
        if (!started) {
            started = true;
            ClientConfiguration.getInstance().addListener(statsListener);
            applyServerData();
            if (isStatsExpired()) {
                queryStats();
            }
        }
    }

    /**
     * Calling it twice has no extra effect. Once stopped, a refresh that dailyRate posts later
     * does nothing, because runTask checks started.
     */
    public void stop() {
        if (started) {
            started = false;
            refreshHandler.cancel();
            cancelStatsQuery();
            ClientConfiguration.getInstance().removeListener(statsListener);
        }
    }
}
