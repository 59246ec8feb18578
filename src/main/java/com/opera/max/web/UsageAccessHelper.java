/*
 * Tracks whether the app may read usage statistics and which packages are in the foreground,
 * through a lazily created singleton that forwards to an inner UsageStatsTracker. The tracker
 * exists only when FeatureFlags.newUsageApi is set or, on API 22, when isOnlyOwnAppRunning holds;
 * without it the queries return false or an empty set and the other calls do nothing. Foreground
 * packages come from UsageEvents queries merged into eventMap when
 * FeatureFlags.eventQueriesEnabled is set, otherwise from UsageStats entries read through a
 * reflected field. Access requests open the system usage-access settings, and an app-ops watcher
 * fires registered listeners when the grant changes.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.widget.Toast;

import app.ui.ActivityUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UsageAccessOverlayActivity;
import com.opera.max.util.Clock;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.TimerRegistry;

import app.resources.ResourceIds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UsageAccessHelper {
    public interface UsageAccessListener {
        public void onAccessChanged();
    }

    private static class ListenerNotifyTask extends ListenerTask<UsageAccessListener> {
        ListenerNotifyTask(UsageAccessListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            UsageAccessListener listener = getListener();
            listener.onAccessChanged();
        }
    }

    static class UsageStatsTracker {
        // Event type reported when an activity has been stopped.
        private static final int COMPAT_EVENT_STOPPED = 23;

        /**
         * Latest event type and time for one package+class key, updated in place when a newer
         * event arrives.
         */
        private static class EventRecord {
            int type;
            long timestamp;

            EventRecord(int type, long timestamp) {
                update(type, timestamp);
            }

            void update(int type, long timestamp) {
                this.type = type;
                this.timestamp = timestamp;
            }
        }

        private final AppOpsManager appOps;
        private final Context context;
        private String cachedPackage;
        private final Comparator comparator = new UsageStatsComparator();
        /**
         * Maps "package+class" keys to their latest foreground record; rebuilt or merged by
         * refreshEvents and read by getForegroundPackages.
         */
        private Map eventMap = new HashMap();
        /**
         * Start of the UTC day whose daily query last came back empty, or -1 after a non-empty
         * one; lets queryForegroundPackage skip repeating the fallbacks for the same empty day.
         */
        private long lastDayStart = -1;
        /**
         * Wall-clock time up to which events were collected; -1 forces refreshEvents to rebuild
         * eventMap from scratch.
         */
        private long lastEventCheck = -1;
        /**
         * Reflected UsageStats field giving an entry's last event code; null when event queries
         * are enabled or reflection fails, which makes the stats path return null.
         */
        private Field lastEventField;
        /**
         * Elapsed realtime of the last stats query, used to serve cachedPackage for one second.
         */
        private long lastQueryTime = -1;
        private final AppOpsManager.OnOpChangedListener listener;
        private final TimerRegistry notifier;
        private final int appUid;
        private final String packageName;
        private final UsageStatsManager usageStatsManager;
        /**
         * Guards against registering or unregistering the app-ops watcher twice.
         */
        private boolean watching;

        UsageStatsTracker() {
            notifier = new TimerRegistry();
            listener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // Only changes to the usage-stats op for this app fire the listeners.
                    if (AppOpsManager.OPSTR_GET_USAGE_STATS.equals(op)
                            && UsageStatsTracker.this.packageName.equals(packageName)) {
                        notifier.fireAll();
                    }
                }
            };
            context = BoostApplication.getAppContext();
            appUid = Process.myUid();
            packageName = this.context.getPackageName();
            appOps = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            usageStatsManager = (UsageStatsManager) this.context.getSystemService("usagestats");
            lastEventField = null;
            // The event-query path never reads the reflected field, so it is not looked up.
            if (FeatureFlags.eventQueriesEnabled) {
                return;
            }
            try {
                lastEventField = UsageStats.class.getDeclaredField("mLastEvent");
                lastEventField.setAccessible(true);
            } catch (Throwable e) {
                lastEventField = null;
            }
        }

        public static int compareByLastUsed(UsageStats stats1, UsageStats stats2) {
            return compareLastTimeUsed(stats1, stats2);
        }

        public static void launchOverlayOf(UsageStatsTracker tracker) {
            tracker.launchOverlay();
        }

        /**
         * Sorts the list in place with comparator and returns the package of the first entry whose
         * last event code counts as foreground, or null for a null, empty or unmatched list.
         */
        private String pickForegroundPackage(List stats) {
            if (!Clock.isNullOrEmpty(stats)) {
                Collections.sort(stats, comparator);
                for (UsageStats usageStats : (List<UsageStats>) stats) {
                    if (isForegroundEvent(getLastEvent(usageStats))) {
                        return usageStats.getPackageName();
                    }
                }
            }
            return null;
        }

        private String queryForegroundPackage() {
            if (lastEventField == null) {
                return null;
            }
            long now = SystemClock.elapsedRealtime();
            long currentTime = System.currentTimeMillis();
            // Within 1000 ms of the previous query the cached answer is returned without calling
            // UsageStatsManager.
            if (lastQueryTime >= 0 && now < lastQueryTime + 1000) {
                return cachedPackage;
            }
            lastQueryTime = now;
            // earlier is the wall-clock boot time and midnight the start of the current UTC day;
            // later is at least the next midnight, e.g. currentTime 90,000,000 gives midnight
            // 86,400,000 and later 172,800,000.
            long earlier = currentTime - now;
            long midnight = currentTime - (currentTime % 86400000);
            long later = currentTime + 5000;
            if (later < midnight + 86400000) {
                later = midnight + 86400000;
            }
            // The first query uses INTERVAL_DAILY (0) over the current day.
            List stats = usageStatsManager.queryUsageStats(0, midnight, later);
            if (Clock.isNullOrEmpty(stats)) {
                // An empty result for a day already seen empty returns the cached answer instead
                // of repeating the fallback queries.
                if (lastDayStart == midnight) {
                    return cachedPackage;
                }
                lastDayStart = midnight;
            } else {
                lastDayStart = -1;
            }
            // Fallbacks run only when the device booted before the day's start: INTERVAL_WEEKLY
            // (1) from the previous midnight, then INTERVAL_BEST (4) from boot time if boot also
            // predates that earlier midnight.
            if (Clock.isNullOrEmpty(stats) && earlier < midnight) {
                midnight -= 86400000;
                stats = usageStatsManager.queryUsageStats(1, midnight, later);
                if (Clock.isNullOrEmpty(stats) && earlier < midnight) {
                    stats = usageStatsManager.queryUsageStats(4, earlier, later);
                }
            }
            cachedPackage = pickForegroundPackage(stats);
            return cachedPackage;
        }

        private int getLastEvent(UsageStats stats) {
            if (lastEventField != null) {
                try {
                    return lastEventField.getInt(stats);
                } catch (Throwable e) {
                    // A failed read clears the field for good, so every later call returns -1 and
                    // no entry counts as foreground.
                    lastEventField = null;
                }
            }
            return -1;
        }

        /**
         * Queries raw events between startTime and endTime and keeps, per package+class key, the
         * latest foreground, background or stopped event; with equal timestamps the later-read
         * event wins, and events with a blank package or class are dropped.
         */
        private Map collectEvents(long startTime, long endTime) {
            Map result = new HashMap();
            UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, endTime);
            if (usageEvents != null) {
                UsageEvents.Event event = new UsageEvents.Event();
                while (usageEvents.getNextEvent(event)) {
                    int type = event.getEventType();
                    if (type == UsageEvents.Event.MOVE_TO_FOREGROUND
                            || type == UsageEvents.Event.MOVE_TO_BACKGROUND
                            || type == COMPAT_EVENT_STOPPED) {
                        String eventPackage = event.getPackageName();
                        String className = StringUtils.normalizeClassName(event.getClassName());
                        if (!StringUtils.isBlank(eventPackage) && !StringUtils.isBlank(className)) {
                            long timestamp = event.getTimeStamp();
                            String key = eventPackage + "+" + className;
                            EventRecord record = (EventRecord) result.get(key);
                            if (record == null) {
                                result.put(key, new EventRecord(type, timestamp));
                            } else if (timestamp >= record.timestamp) {
                                record.update(type, timestamp);
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Builds widening look-back lengths capped at the time since boot (or currentTime if
         * smaller), stopping at the first one that reaches the cap; e.g. 2 hours since boot gives
         * 900000, 3600000 and 7200000 ms. Returns null when the cap is not positive.
         */
        private List buildQueryRanges(long currentTime) {
            long elapsedTime = Math.min(SystemClock.elapsedRealtime(), currentTime);
            if (elapsedTime <= 0) {
                return null;
            }
            long[] intervals = new long[]{900000, 3600000, 10800000, 32400000, 86400000, 216000000,
                    elapsedTime};
            List queryTimes = new ArrayList(intervals.length);
            for (long time : intervals) {
                time = Math.min(time, elapsedTime);
                queryTimes.add(Long.valueOf(time));
                if (time == elapsedTime) {
                    break;
                }
            }
            return queryTimes;
        }

        // Last event codes of a usage stats entry that count as being in the foreground.
        private static boolean isForegroundEvent(int event) {
            return event == 1
                    || event == 4
                    || event == 7;
        }

        /**
         * Passes stats2 before stats1, reversing Clock.compareLongs' order of last-used times.
         */
        private static int compareLastTimeUsed(UsageStats stats1, UsageStats stats2) {
            return Clock.compareLongs(stats2.getLastTimeUsed(), stats1.getLastTimeUsed());
        }

        private void launchOverlay() {
            UsageAccessOverlayActivity.start(context);
        }

        /**
         * Merges updates into existing in place, replacing a record only when the update is
         * strictly newer, and returns existing.
         */
        private Map mergeEvents(Map existing, Map updates) {
            for (Map.Entry entry : (Set<Map.Entry>) updates.entrySet()) {
                EventRecord record = (EventRecord) existing.get(entry.getKey());
                if (record == null) {
                    existing.put((String) entry.getKey(), (EventRecord) entry.getValue());
                } else if (((EventRecord) entry.getValue()).timestamp
                        > record.timestamp) {
                    record.update(((EventRecord) entry.getValue()).type,
                            ((EventRecord) entry.getValue()).timestamp);
                }
            }
            return existing;
        }

        /**
         * Returns a new map without records whose latest event is background or stopped, so a key
         * remains only while its last event was a move to foreground.
         */
        private Map removeStopEvents(Map events) {
            Map result = new HashMap();
            for (Map.Entry entry : (Set<Map.Entry>) events.entrySet()) {
                if (((EventRecord) entry.getValue()).type != UsageEvents.Event.MOVE_TO_BACKGROUND
                        && ((EventRecord) entry.getValue()).type != COMPAT_EVENT_STOPPED) {
                    result.put((String) entry.getKey(), (EventRecord) entry.getValue());
                }
            }
            return result;
        }

        private void openUsageSettings(boolean launchOverlay) {
            Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK.
            intent.setFlags(268468224);
            // If no activity handles the intent, or starting it throws, a short toast reports that
            // settings are unavailable and no delayed task is posted.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityUtils.createThemedContext(context),
                            context.getString(ResourceIds.usageAccessSettingsUnavailable), 0).show();
                    return;
                }
                if (launchOverlay) {
                    // One second after settings open, UsageStatsTask runs on the main thread with
                    // this tracker.
                    MainThread.get().handler().postDelayed(new UsageStatsTask(this), 1000);
                }
            } else {
                Toast.makeText(ActivityUtils.createThemedContext(context),
                        context.getString(ResourceIds.usageAccessSettingsUnavailable), 0).show();
            }
        }

        private void refreshEvents() {
            long currentTime = System.currentTimeMillis();
            // A clock that moved backwards or a gap over one day resets lastEventCheck, forcing a
            // full rebuild below.
            if (lastEventCheck != -1) {
                if (currentTime < lastEventCheck) {
                    lastEventCheck = -1;
                } else if (currentTime - lastEventCheck > 86400000) {
                    lastEventCheck = -1;
                }
            }
            Map newEvents;
            // Rebuild over disjoint windows stepping further back, window i covering currentTime -
            // ranges[i] to currentTime - ranges[i-1], e.g. the last 15 minutes, then 15 to 60
            // minutes ago; eventMap becomes the first window holding a foreground record, or the
            // last, empty one, and stays unchanged if buildQueryRanges returns null.
            if (lastEventCheck == -1) {
                lastEventCheck = currentTime;
                List queryTimes = buildQueryRanges(currentTime);
                if (queryTimes != null) {
                    for (int i = 0; i < queryTimes.size(); i++) {
                        newEvents = removeStopEvents(
                                collectEvents(currentTime - ((Long) queryTimes.get(i)).longValue(),
                                        currentTime - (i > 0 ? ((Long) queryTimes.get(i - 1))
                                                .longValue() : 0)));
                        eventMap = newEvents;
                        if (!newEvents.isEmpty()) {
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            // Events since the last check are merged into eventMap and then stop records are
            // removed, so a package that moved to the background drops out.
            if (currentTime > lastEventCheck) {
                newEvents = removeStopEvents(
                        mergeEvents(eventMap, collectEvents(lastEventCheck, currentTime)));
                eventMap = newEvents;
                lastEventCheck = currentTime;
            }
        }

        void addListener(UsageAccessListener onAccessChanged) {
            notifier.add(new ListenerNotifyTask(onAccessChanged));
        }

        void requestAccess(boolean launchOverlay) {
            // Both settings are consumed before checkPermissionMissing reads blockUsageAccess.
            SettingsFacade.getSettings().requestUsageAccessConsent.setValue(false);
            boolean didOverride = SettingsFacade.getSettings().blockUsageAccess.setValue(false);
            // While permission is still missing the settings screen is opened; otherwise listeners
            // fire only if setValue on blockUsageAccess returned true, since the app-ops watcher
            // reacts to op changes and not to this setting.
            if (checkPermissionMissing()) {
                openUsageSettings(launchOverlay);
            } else if (didOverride) {
                notifier.fireAll();
            }
        }

        /**
         * Synchronized so the event map, throttle fields and reflected field are not updated by
         * two callers at once; a set blockUsageAccess yields an empty set in both modes.
         */
        synchronized Set getForegroundPackages() {
            String pkg;
            Set result = new HashSet();
            if (SettingsFacade.getSettings().blockUsageAccess.getValue()) {
                return result;
            } else if (FeatureFlags.eventQueriesEnabled) {
                refreshEvents();
                for (String key : (Set<String>) eventMap.keySet()) {
                    int plusIndex = key.indexOf("+");
                    // Keys are package+class, so the part before the first '+' is the package; the
                    // set merges several classes of one package into one entry.
                    pkg = plusIndex > 0 ? key.substring(0, plusIndex) : key;
                    result.add(pkg);
                }
                return result;
            } else {
                pkg = queryForegroundPackage();
                if (pkg != null) {
                    result.add(pkg);
                }
                return result;
            }
        }

        boolean checkPermissionMissing() {
            // blockUsageAccess counts as missing permission whatever the app-op mode.
            if (SettingsFacade.getSettings().blockUsageAccess.getValue()) {
                return true;
            }
            switch (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    appUid, packageName)) {
                case AppOpsManager.MODE_ALLOWED:
                    return false;
                // MODE_DEFAULT defers to whether PACKAGE_USAGE_STATS is held; any other mode, such
                // as MODE_IGNORED or MODE_ERRORED, means missing.
                case AppOpsManager.MODE_DEFAULT:
                    return !Clock.hasPermission("android.permission.PACKAGE_USAGE_STATS");
                default:
                    return true;
            }
        }

        void removeListener(UsageAccessListener onAccessChanged) {
            notifier.removeByOwner(onAccessChanged);
        }

        void startWatching() {
            if (!watching) {
                try {
                    appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName,
                            listener);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Set even if registration threw, so stopWatching still tries to unregister and a
                // second start is skipped.
                watching = true;
            }
        }

        void stopWatching() {
            if (watching) {
                // Cleared before the call, so a throwing stopWatchingMode still leaves the tracker
                // ready for startWatching.
                watching = false;
                try {
                    appOps.stopWatchingMode(listener);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static UsageAccessHelper instance;
    private final UsageStatsTracker tracker;

    private UsageAccessHelper() {
        // The API 22 check runs once at first use, so the choice of tracker is fixed for the
        // singleton's life.
        if (FeatureFlags.newUsageApi || (Build.VERSION.SDK_INT == 22 && isOnlyOwnAppRunning())) {
            this.tracker = new UsageStatsTracker();
        } else {
            this.tracker = null;
        }
    }

    /**
     * Creates the single instance on the first call; later calls return the same one.
     */
    public static synchronized UsageAccessHelper getInstance() {
        UsageAccessHelper usageAccessHelper;
        synchronized (UsageAccessHelper.class) {
            if (instance == null) {
                instance = new UsageAccessHelper();
            }
            usageAccessHelper = instance;
        }
        return usageAccessHelper;
    }

    /**
     * Returns true unless getRunningAppProcesses lists a process with another uid; a missing
     * service, a thrown exception, or a null or empty list all count as true.
     */
    public static boolean isOnlyOwnAppRunning() {
        boolean ownAppOnly = true;
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        try {
            ActivityManager activityManager = (ActivityManager) BoostApplication.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                processes = activityManager.getRunningAppProcesses();
            }
        } catch (Throwable th) {
        }
        if (!Clock.isNullOrEmpty(processes)) {
            int uid = Process.myUid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.uid != uid) {
                    ownAppOnly = false;
                    break;
                }
            }
        }
        return ownAppOnly;
    }

    public void addListener(UsageAccessListener listener) {
        if (this.tracker != null) {
            this.tracker.addListener(listener);
        }
    }

    public void requestAccess(boolean launchOverlay) {
        if (this.tracker != null) {
            this.tracker.requestAccess(launchOverlay);
        }
    }

    Set getForegroundPackages() {
        if (this.tracker != null) {
            return this.tracker.getForegroundPackages();
        }
        // A fresh empty set on each call when unsupported.
        return new HashSet();
    }

    public boolean isSupported() {
        return this.tracker != null;
    }

    public boolean isAccessGranted() {
        // This and needsRequest are both false when unsupported, so a false here does not by
        // itself mean access should be requested.
        return isSupported() && !isPermissionMissing();
    }

    public boolean needsRequest() {
        return isSupported() && isPermissionMissing();
    }

    public boolean isPermissionMissing() {
        return this.tracker != null && this.tracker.checkPermissionMissing();
    }

    public void removeListener(UsageAccessListener listener) {
        if (this.tracker != null) {
            this.tracker.removeListener(listener);
        }
    }

    public void startWatching() {
        if (this.tracker != null) {
            this.tracker.startWatching();
        }
    }

    public void stopWatching() {
        if (this.tracker != null) {
            this.tracker.stopWatching();
        }
    }
}
