package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.global.R;
import app.ui.ChartFormatter;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the apps' background data this week, on mobile and on Wi-Fi. An app over the limit is
 * "bad": it is alerted once a week (BackgroundUsageAlertActivity) unless the user ignores it.
 * Usage listeners hear of every change, bad-usage listeners of changes among the bad apps.
 */
public class BackgroundUsageMonitor {
    /** Background data in a week above which an app is alerted: 50 MiB. */
    static final long BAD_USAGE_BYTES = 50L * 1024 * 1024;
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    private static final String KEY_IGNORED = "ignored";

    private static BackgroundUsageMonitor instance;

    public interface UsageListener {
        void onUsageChanged();
    }

    public interface BadUsageListener {
        void onBadUsageChanged();
    }

    /** Declared in the manifest: the alert notification's "ignore" action. */
    public static class NotificationReceiver extends BroadcastReceiver {
        public static final String EXTRA_APP_ID = "bad_app_id";

        @Override
        public void onReceive(Context context, Intent intent) {
            int appId = intent.getIntExtra(EXTRA_APP_ID, -1);
            if (appId >= 0) getInstance(context).ignore(appId);
        }
    }

    /** Rebuilds the week's trackers (after a clock jump, or when the week turns). */
    public static class Updater {
        public static void update(BackgroundUsageMonitor monitor) {
            monitor.restart();
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UsageListener> usageListeners = new ArrayList<>();
    private final List<BadUsageListener> badUsageListeners = new ArrayList<>();
    private final TimeManager.TimeChangeListener timeListener = new BackgroundUsageListener(this);
    private final WebUsage.Notifier notifier = new WebUsage.Notifier(handler) {
        @Override
        public void fire(WebUsage.TrackerBase tracker) {
            onTrackerUpdated();
        }
    };
    private WebUsage.UidTracker mobileTracker;
    private WebUsage.UidTracker wifiTracker;
    private Set<Integer> lastBad = new HashSet<>();
    private boolean started;

    private BackgroundUsageMonitor(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE);
    }

    public static synchronized BackgroundUsageMonitor getInstance(Context context) {
        if (instance == null) instance = new BackgroundUsageMonitor(context.getApplicationContext());
        return instance;
    }

    /** Starts watching; the application does this once. */
    public synchronized void start() {
        if (started) return;
        started = true;
        TimeManager.getInstance().addListener(timeListener);
        restart();
    }

    public static void startMonitor(BackgroundUsageMonitor monitor) {
        monitor.start();
    }

    public void refresh() {
        restart();
    }

    public static void refresh(BackgroundUsageMonitor monitor) {
        monitor.restart();
    }

    public static void checkUsage(BackgroundUsageMonitor monitor) {
        monitor.onTrackerUpdated();
    }

    public static void runPendingUpdate(BackgroundUsageMonitor monitor) {
        monitor.onTrackerUpdated();
    }

    public static void checkDelayed(BackgroundUsageMonitor monitor, int flags) {
        monitor.onTrackerUpdated();
    }

    public static void onScrollEvent(BackgroundUsageMonitor monitor) {
        monitor.onTrackerUpdated();
    }

    public static void onNotificationAction(BackgroundUsageMonitor monitor) {
        monitor.onTrackerUpdated();
    }

    public static void notifyCallback(BackgroundUsageMonitor monitor, Object key) {
        monitor.onTrackerUpdated();
    }

    private static TimeSpan thisWeek() {
        long start = TimeSpan.startOfWeek(TimeSpan.now());
        return new TimeSpan(start, WEEK);
    }

    private static WebUsage.UsageFilter backgroundFilter(DataMode mode) {
        return new WebUsage.UsageFilter.Builder(mode.getCarriers()).networkType(WebUsage.ProcessState.BACKGROUND).build();
    }

    /** New trackers for this week; the old ones stop. Does nothing before start. */
    private void restart() {
        WebUsageManager manager = WebUsageManager.getInstance(context);
        synchronized (this) {
            if (!started) return;
            if (mobileTracker != null) manager.cancelRequest(mobileTracker);
            if (wifiTracker != null) manager.cancelRequest(wifiTracker);
            TimeSpan week = thisWeek();
            mobileTracker = manager.loadHistory(week, backgroundFilter(DataMode.Mobile), notifier);
            wifiTracker = manager.loadHistory(week, backgroundFilter(DataMode.Wifi), notifier);
            mobileTracker.setTimer(timeListener);
            wifiTracker.setTimer(timeListener);
            mobileTracker.setActive(true);
            wifiTracker.setActive(true);
        }
    }

    private void onTrackerUpdated() {
        Set<Integer> bad = new HashSet<>();
        for (WebUsage.UidCounter counter : getRankedUsage(DataMode.Both)) bad.add(counter.getUid());
        boolean badChanged;
        List<UsageListener> usage;
        List<BadUsageListener> badUsage;
        synchronized (this) {
            badChanged = !bad.equals(lastBad);
            lastBad = bad;
            usage = new ArrayList<>(usageListeners);
            badUsage = new ArrayList<>(badUsageListeners);
        }
        for (UsageListener listener : usage) listener.onUsageChanged();
        if (badChanged) {
            for (BadUsageListener listener : badUsage) listener.onBadUsageChanged();
        }
        alertNewBadApps();
    }

    /** An app over the limit is alerted once a week, unless ignored or already alerted. */
    private void alertNewBadApps() {
        long weekStart = thisWeek().getStart();
        for (DataMode mode : new DataMode[]{DataMode.Mobile, DataMode.Wifi}) {
            for (WebUsage.UidCounter counter : getRankedUsage(mode)) {
                String key = "alert." + counter.getUid();
                if (prefs.getLong(key, -1) >= weekStart) continue;
                prefs.edit().putLong(key, TimeSpan.now()).apply();
                BackgroundUsageAlertActivity.show(context, mode, counter.getUid(), total(counter));
            }
        }
    }

    private synchronized List<WebUsage.UidCounter> trackerUsage(WebUsage.UidTracker tracker) {
        return tracker != null ? tracker.listCounters(false) : new ArrayList<WebUsage.UidCounter>();
    }

    /** Each app's background data this week on the mode's networks (Both: the two added). */
    public List<WebUsage.UidCounter> getUsage(DataMode mode) {
        SparseArray<WebUsage.UidCounter> byUid = new SparseArray<>();
        List<List<WebUsage.UidCounter>> sources = new ArrayList<>();
        if (mode != DataMode.Wifi) sources.add(trackerUsage(mobileTracker));
        if (mode != DataMode.Mobile) sources.add(trackerUsage(wifiTracker));
        for (List<WebUsage.UidCounter> source : sources) {
            for (WebUsage.UidCounter counter : source) {
                WebUsage.UidCounter sum = byUid.get(counter.getUid());
                if (sum == null) {
                    byUid.put(counter.getUid(), new WebUsage.UidCounter(counter));
                } else {
                    sum.add(counter.getSent(), counter.getReceived(), counter.getPending());
                }
            }
        }
        List<WebUsage.UidCounter> result = new ArrayList<>(byUid.size());
        for (int i = 0; i < byUid.size(); i++) result.add(byUid.valueAt(i));
        return result;
    }

    /** The bad apps of the mode that the user did not ignore, most data first. */
    public List<WebUsage.UidCounter> getRankedUsage(DataMode mode) {
        Set<Integer> ignored = getIgnored();
        List<WebUsage.UidCounter> bad = new ArrayList<>();
        for (WebUsage.UidCounter counter : getUsage(mode)) {
            if (total(counter) > BAD_USAGE_BYTES && !ignored.contains(counter.getUid())) bad.add(counter);
        }
        return UsageRanker.rank(bad, bad.size());
    }

    /** The app's background data this week when it is a bad app, else -1. */
    public long getBadUsage(int appId, DataMode mode) {
        for (WebUsage.UidCounter counter : getRankedUsage(mode)) {
            if (counter.getUid() == appId) return total(counter);
        }
        return -1;
    }

    /** The data the app used: received and sent. */
    static long total(WebUsage.UidCounter counter) {
        return counter.getSentAndPending();
    }

    private Set<Integer> getIgnored() {
        Set<Integer> ids = new HashSet<>();
        for (String id : prefs.getStringSet(KEY_IGNORED, new HashSet<String>())) {
            try {
                ids.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return ids;
    }

    /** The app is never alerted again. */
    public void ignore(int appId) {
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_IGNORED, new HashSet<String>()));
        if (ids.add(Integer.toString(appId))) {
            prefs.edit().putStringSet(KEY_IGNORED, ids).apply();
            onTrackerUpdated();
        }
    }

    public void resetIgnoredApps() {
        prefs.edit().remove(KEY_IGNORED).apply();
        onTrackerUpdated();
    }

    /** The app's alert was dealt with: it may be alerted again next week. */
    public void clearAlertFor(int appId) {
        prefs.edit().putLong("alert." + appId, TimeSpan.now()).apply();
    }

    public synchronized void addListener(UsageListener listener) {
        if (!usageListeners.contains(listener)) usageListeners.add(listener);
    }

    public synchronized void removeListener(UsageListener listener) {
        usageListeners.remove(listener);
    }

    public synchronized void addListener(BadUsageListener listener) {
        if (!badUsageListeners.contains(listener)) badUsageListeners.add(listener);
    }

    public synchronized void removeListener(BadUsageListener listener) {
        badUsageListeners.remove(listener);
    }

    /** Orders usage and puts it into words. */
    public static class UsageRanker {
        public enum Range { THIS_WEEK }

        /** The n apps with the most background data, most first. */
        public static List<WebUsage.UidCounter> rank(List<WebUsage.UidCounter> usage, int n) {
            List<WebUsage.UidCounter> sorted = new ArrayList<>(usage);
            Collections.sort(sorted, (a, b) -> Long.compare(total(b), total(a)));
            return sorted.subList(0, Math.min(Math.max(n, 0), sorted.size()));
        }

        private static String appName(Context context, int appId) {
            String name = AppManager.getInstance(context).getAppName(appId);
            return name != null && !name.isEmpty() ? name : AppManager.getDefaultName(appId);
        }

        /**
         * The app and its data: the short form for a title, the detailed one also says what the
         * data is.
         */
        public static CharSequence buildMessage(Context context, int appId, long bytes, DataMode mode, boolean detailed) {
            String amount = ChartFormatter.formatBytes(bytes);
            String text = appName(context, appId) + ": " + amount;
            if (detailed) text += " (" + context.getString(R.string.labelBackgroundData) + ")";
            return text;
        }

        /** Null when the usage is below the limit: nothing to alert. */
        public static CharSequence buildAlertMessage(Context context, int appId, long usage, DataMode mode, Range range, boolean detailed) {
            if (usage <= BAD_USAGE_BYTES) return null;
            return buildMessage(context, appId, usage, mode, detailed);
        }

        /** One line per app. */
        public static CharSequence formatMessage(Context context, List<WebUsage.UidCounter> usage, DataMode mode, boolean detailed) {
            StringBuilder text = new StringBuilder();
            for (WebUsage.UidCounter counter : usage) {
                if (text.length() > 0) text.append('\n');
                text.append(buildMessage(context, counter.getUid(), total(counter), mode, detailed));
            }
            return text;
        }

    }
}
