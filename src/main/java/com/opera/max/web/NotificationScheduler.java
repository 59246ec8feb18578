/*
 * Keeps a saved list of pending promo notifications and posts the ones whose wait has passed when
 * the screen turns on or the user unlocks. schedule adds an entry stamped with the current time.
 * refreshSchedule resets bad timestamps, picks the due entries, posts up to two through
 * SeldeVoNotifier and drops entries that reach their show limit. Each add or removal must be
 * followed by three calls. updateStates is needed because an entry is held back while any of its
 * prerequisite promos is still listed. saveSchedule and updateReceiver come next, and
 * updateReceiver keeps the screen listener registered only while the scheduler is enabled and the
 * list is non-empty.
 */
package com.opera.max.web;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.Clock;
import com.opera.max.util.TextUtil;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.BitUtils;
import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NotificationScheduler {

    /**
     * Timing for each type: delayMs is the wait before the first show, repeatMs is the wait
     * between later shows, and maxShows is the show count at which the entry is dropped. A
     * MaxSunset entry is first due 3 hours after scheduling, then every 36 hours, at most five
     * times.
     */
    public enum PromoType {
        ShouldUpgradeFromDeluxe(hoursToMillis(1), daysToMillis(1), 3),
        MigrateFromDeluxePlus(hoursToMillis(1), daysToMillis(1), 3),
        VpnDiscount(hoursToMillis(1), daysToMillis(1), 3),
        NewVpnPlans(hoursToMillis(1), daysToMillis(1), 3),

        MaxSunset(hoursToMillis(3), hoursToMillis(36), 5);

        private final long delayMs;
        private final long repeatMs;
        private final int maxShows;

        PromoType(long delayMs, long repeatMs, int maxShows) {
            this.delayMs = delayMs;
            this.repeatMs = repeatMs;
            this.maxShows = maxShows;
        }

        /**
         * Maps each type to the PromoStateStore promo of the same name. schedule and load keep
         * only entries whose promo reports available.
         */
        private boolean isAvailable() {
            switch (this) {
                case ShouldUpgradeFromDeluxe:
                    return PromoStateStore.Promo.ShouldUpgradeFromDeluxe.isAvailable();
                case MigrateFromDeluxePlus:
                    return PromoStateStore.Promo.MigrateFromDeluxePlus.isAvailable();
                case VpnDiscount:
                    return PromoStateStore.Promo.VpnDiscount.isAvailable();
                case NewVpnPlans:
                    return PromoStateStore.Promo.NewVpnPlans.isAvailable();
                case MaxSunset:
                    return PromoStateStore.Promo.MaxSunset.isAvailable();
            }
            return false;
        }

        /**
         * Fixed id for each type, which SeldeVoNotifier uses as the notification key. The final 0
         * is returned only for a constant without a case.
         */
        int getNotificationId() {
            switch (this) {
                case ShouldUpgradeFromDeluxe:
                    return 45;
                case MigrateFromDeluxePlus:
                    return 46;
                case VpnDiscount:
                    return 47;
                case NewVpnPlans:
                    return 48;
                case MaxSunset:
                    return 51;
            }
            return 0;
        }

    }

    public enum PostState {
        Posted1,
        Posted2,
        Posted3,
        Posted4,
        Posted5,
        PostedN,
        Posted,
        Clicked,
        ButtonClicked;

        /**
         * Counts 1 to 5 map to Posted1 to Posted5. Any other count, including 0 or a negative,
         * gives PostedN.
         */
        private static PostState fromCount(int showCount) {
            switch (showCount) {
                case 1:
                    return Posted1;
                case 2:
                    return Posted2;
                case 3:
                    return Posted3;
                case 4:
                    return Posted4;
                case 5:
                    return Posted5;
            }
            return PostedN;
        }
    }

    /**
     * Added to NotificationHelper in updateReceiver along with the screen receiver, and removed
     * along with it.
     */
    private final NotificationHelper.Callback callback = new SchedulerCallback(this);


    /**
     * One scheduled promo. lastTime is when it was scheduled, last shown or last released from
     * suppression, and shownCount is how many times it has been posted. suppressed is not
     * serialized; load and every list change rebuild it through updateStates.
     */
    static class ScheduledPromo implements StringUtils.Serializer {
        final PromoType type;
        int shownCount;
        long lastTime;
        private boolean suppressed;

        private ScheduledPromo(PromoType type, long lastTime) {
            this.type = type;
            this.lastTime = lastTime;
            this.shownCount = 0;
        }

        private ScheduledPromo(PromoType type, long lastTime, int shownCount) {
            this.type = type;
            this.lastTime = lastTime;
            this.shownCount = shownCount;
        }

        public static int compareByTime(ScheduledPromo left, ScheduledPromo right) {
            return compareTriggers(left, right);
        }

        private static int compareTriggers(ScheduledPromo left, ScheduledPromo right) {
            return Clock.compareTimes(left.triggerTime(), right.triggerTime());
        }

        /**
         * Next due time is lastTime plus delayMs before the first show, otherwise lastTime plus
         * repeatMs. Example: VpnDiscount shown once at T is due again at T plus 86,400,000 ms.
         */
        private long triggerTime() {
            return lastTime + (shownCount == 0 ? type.delayMs : type.repeatMs);
        }

        static ScheduledPromo create(PromoType type, long lastTime) {
            return new ScheduledPromo(type, lastTime);
        }

        /**
         * Expects exactly four fields in the order serialize writes them: an unchecked leading
         * version field, the type name, lastTime and shownCount. Returns null for an unknown type,
         * numbers that cannot be parsed, lastTime at or below 0, or shownCount outside 0 to
         * maxShows minus 1, so an exhausted entry is never restored.
         */
        static ScheduledPromo deserialize(String data) {
            List<String> parts = StringUtils.split(data);
            if (StringUtils.hasItems(parts) && parts.size() == 4) {
                PromoType type = StringUtils.parseEnum(parts.get(1), PromoType.class);
                Long lastTime = TextUtil.parseLongOrNull(parts.get(2));
                Integer shownCount = TextUtil.parseIntOrNull(parts.get(3));

                if (type != null && lastTime != null && lastTime > 0
                        && shownCount != null && shownCount >= 0 && shownCount < type.maxShows) {
                    return new ScheduledPromo(type, lastTime, shownCount);
                }
            }
            return null;
        }

        @Override
        public String serialize() {
            // The leading 1 is why deserialize sees four fields.
            return StringUtils.encode(1, StringUtils.nameOf(type), lastTime, shownCount);
        }

        /**
         * Due only when not suppressed, not exhausted, with lastTime set above 0, and with when at
         * or past triggerTime.
         */
        boolean isDue(long when) {
            if (suppressed)
                return false;

            if (isExhausted())
                return false;

            if (lastTime <= 0)
                return false;

            long dueTime = triggerTime();
            return when >= dueTime;
        }

        /**
         * A lastTime from 1 to when is left as it is and false is returned. A lastTime of 0, or
         * one later than when (as after the clock is set back), is moved to when and true is
         * returned so the caller saves.
         */
        boolean tryAdvance(long when) {
            if (lastTime > 0 && lastTime <= when)
                return false;

            lastTime = when;
            return true;
        }

        /**
         * Exhausted once shownCount reaches maxShows; a negative count also counts as exhausted.
         */
        boolean isExhausted() {
            return shownCount < 0 || shownCount >= type.maxShows;
        }

        /**
         * Does nothing unless the flag changes. Lifting suppression sets lastTime to when, so the
         * entry waits a full delay or repeat from that moment instead of firing at once for time
         * spent suppressed.
         */
        void setSuppressed(boolean suppressed, long when) {
            if (this.suppressed != suppressed) {
                this.suppressed = suppressed;
                if (!suppressed)
                    lastTime = when;
            }
        }


        /**
         * Used by refreshSchedule to sort due entries by triggerTime.
         */
        private static final Comparator<ScheduledPromo> COMPARATOR = new ScheduledPromoComparator();

    }

    /**
     * Non-positive input gives 0. The long literal makes the product long, so one day is
     * 86,400,000 ms with no int overflow.
     */
    private static long daysToMillis(int days) {
        return days > 0 ? days * 86400000L : 0;
    }

    private static long hoursToMillis(int hours) {
        return hours > 0 ? hours * 3600000L : 0;
    }

    /**
     * Entries in insertion order; schedule adds a type only when it has no entry yet.
     */
    private final List<ScheduledPromo> scheduled = new ArrayList<>();

    private final PowerManager powerManager;
    private final KeyguardManager keyguardManager;

    /**
     * Non-null exactly while the screen receiver and the NotificationHelper callback are
     * registered; updateReceiver treats it as that flag.
     */
    private BroadcastReceiver screenReceiver;

    /**
     * Set by enable and disable. The listener stays registered only while this is true and the
     * list is non-empty.
     */
    private boolean enabled;

    /**
     * Created on the first getInstance call, whose constructor reads the saved schedule.
     */
    private static NotificationScheduler instance;

    private NotificationScheduler() {
        Context context = appContext();
        // Either service may be null, in which case canShow returns false and nothing is ever
        // posted.
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        load();
    }

    public static NotificationScheduler getInstance() {
        if (instance == null) {
            instance = new NotificationScheduler();
        }

        return instance;
    }

    private static Context appContext() {
        return BoostApplication.getAppContext();
    }

    private ScheduledPromo findScheduled(PromoType type) {
        ScheduledPromo scheduledPromo = null;
        for (ScheduledPromo c : scheduled) {
            if (c.type == type) {
                scheduledPromo = c;
                break;
            }
        }
        return scheduledPromo;
    }

    /**
     * Lists the types that hold back the given type while any of them is listed.
     * ShouldUpgradeFromDeluxe waits for VpnDiscount, and NewVpnPlans waits for the other three
     * plan promos. Other types return null.
     */
    private static PromoType[] prerequisites(PromoType type) {
        switch (type) {
            case ShouldUpgradeFromDeluxe:
                return new PromoType[] {
                        PromoType.VpnDiscount,
                };
            case NewVpnPlans:
                return new PromoType[] {
                        PromoType.ShouldUpgradeFromDeluxe,
                        PromoType.MigrateFromDeluxePlus,
                        PromoType.VpnDiscount,
                };
        }
        return null;
    }

    /**
     * True if any prerequisite has an entry at all, whether or not that entry is itself due or
     * suppressed.
     */
    private boolean hasPrerequisite(PromoType type) {
        PromoType[] prereqTypes = prerequisites(type);
        if (prereqTypes != null && prereqTypes.length > 0) {
            for (PromoType prereq : prereqTypes)
                if (findScheduled(prereq) != null)
                    return true;
        }
        return false;
    }

    private void load() {
        scheduled.clear();

        // The stored value has two fields: a version, then the joined entry list written by
        // saveSchedule. Any other shape leaves the list empty.
        List<String> promoData = StringUtils.split(SettingsFacade.getSettings().notificationScheduler.getValue());
        if (StringUtils.hasItems(promoData) && promoData.size() == 2) {
            List<String> scheduleData = StringUtils.split(promoData.get(1));
            for (String data : scheduleData) {
                ScheduledPromo sched = ScheduledPromo.deserialize(data);
                if (sched != null) {
                    // Entries whose promo is no longer available are dropped here, but the trimmed
                    // list is not written back until the next save.
                    if (sched.type.isAvailable())
                        scheduled.add(sched);
                }
            }
        }

        // Suppression is not stored, so it is rebuilt right after loading.
        updateStates(now());
    }

    private void saveSchedule() {
        String promoData = StringUtils.encode(1,
                StringUtils.join(scheduled));

        SettingsFacade.getSettings().notificationScheduler.setValue(promoData);
    }

    /**
     * Rebuilds suppression for every entry from current list membership. Needed after each add or
     * removal, since removing VpnDiscount can release ShouldUpgradeFromDeluxe and reset its
     * lastTime to when.
     */
    private void updateStates(long when) {
        for (ScheduledPromo promo : scheduled) {
            promo.setSuppressed(hasPrerequisite(promo.type), when);
        }
    }

    /**
     * Sends one analytics event tagged with the type and state names joined by an underscore, for
     * example VpnDiscount_Posted2.
     */
    public static void logEvent(PromoType type, PostState post) {
        Analytics.start(AnalyticsEvent.NOTIFICATION_SCHEDULER)
                .put(AnalyticsParam.TAG, type.name() + "_" + post.name())
                .send();
    }

    private static long now() {
        // Kept at 1 or more so a stored time is always above 0, which leaves 0 to mean unset in
        // isDue and tryAdvance.
        return Math.max(1L, System.currentTimeMillis());
    }

    public static void refresh(NotificationScheduler obj) {
        obj.refreshSchedule();
    }

    private void updateReceiver() {
        // Registers when enabled with work pending and unregisters when either condition stops
        // holding. In all other cases it changes nothing, so repeated calls never register twice.
        boolean enable = enabled && !scheduled.isEmpty();
        if (enable && screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);

            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each screen-on or unlock broadcast attempts a refresh, and canShow decides
                    // whether anything is posted.
                    refreshSchedule();
                }
            };

            BitUtils.registerReceiver(appContext(),
                    screenReceiver, filter);
            NotificationHelper.getInstance().addCallback(callback);

        } else if (!enable && screenReceiver != null) {
            NotificationHelper.getInstance().removeCallback(callback);
            appContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }


    /**
     * Posting requires both services, a screen that is on, an unlocked device and
     * NotificationHelper.refreshEnabled returning true.
     */
    private boolean canShow() {
        return powerManager != null && keyguardManager != null
                && powerManager.isScreenOn()
                && UiUtils.isDeviceUnlocked(keyguardManager)
                && NotificationHelper.getInstance().refreshEnabled();
    }

    private void refreshSchedule() {
        // When the device is not usable the whole refresh is skipped, including the timestamp
        // resets and the removal of exhausted entries below.
        if (!canShow())
            return;

        long now = now();
        boolean needsSave = false;

        // drop exhausted entries and reset times that are unset or lie in the future
        for (Iterator<ScheduledPromo> iter = scheduled.iterator(); iter.hasNext(); ) {
            ScheduledPromo scheduledPromo = iter.next();
            // Removing an entry can release dependents, so updateStates runs at once. A released
            // entry gets lastTime now and so is not due in this same pass.
            if (scheduledPromo.isExhausted()) {
                iter.remove();
                updateStates(now);
                needsSave = true;
            } else if (scheduledPromo.tryAdvance(now)) {
                needsSave = true;
            }
        }

        // Due entries are copied out, so removing exhausted entries from scheduled below leaves
        // this iteration intact.
        List<ScheduledPromo> sorted = new ArrayList<>();
        for (ScheduledPromo scheduledPromo : scheduled) {
            if (scheduledPromo.isDue(now)) {
                sorted.add(scheduledPromo);
            }
        }
        Collections.sort(sorted, ScheduledPromo.COMPARATOR);

        // post at most this many due promos per refresh, earliest first
        int maxShown = 2;
        for (int i = 0; i < Math.min(maxShown, sorted.size()); ++i) {
            ScheduledPromo scheduledPromo = sorted.get(i);
            // Counting the show and stamping now starts the repeat wait. Example: VpnDiscount with
            // shownCount 2 goes to 3, which equals maxShows, so it is removed and
            // ShouldUpgradeFromDeluxe may be released.
            ++scheduledPromo.shownCount;
            scheduledPromo.lastTime = now;
            if (scheduledPromo.isExhausted()) {
                scheduled.remove(scheduledPromo);
                updateStates(now);
            }

            logEvent(scheduledPromo.type, PostState.Posted);
            // Each show logs two events: a generic Posted and one carrying the new count.
            logEvent(scheduledPromo.type, PostState.fromCount(scheduledPromo.shownCount));
            // false marks a real post rather than a test.
            SeldeVoNotifier.show(scheduledPromo.type, false);
            needsSave = true;
        }

        // The save is followed by a receiver update, which unregisters once the last entry is
        // gone.
        if (needsSave) {
            saveSchedule();
            updateReceiver();
        }
    }

    /**
     * An available type without an entry is added with lastTime now. Its first show comes delayMs
     * later at the earliest, and only on a screen-on or unlock refresh. Calling again for a type
     * already listed does nothing and does not reset its timer.
     */
    public void schedule(PromoType type) {
        if (type.isAvailable() && findScheduled(type) == null) {
            long now = now();
            scheduled.add(ScheduledPromo.create(type, now));
            updateStates(now);
            saveSchedule();
            updateReceiver();
        }
    }

    /**
     * Only the first call after being disabled registers the listener and calls ensureRegistered.
     */
    public void enable() {
        if (!enabled) {
            enabled = true;
            updateReceiver();
            PromoStateStore.Promo.MaxSunset.ensureRegistered();
        }
    }

    /**
     * Unregisters the listener but keeps the saved schedule.
     */
    public void disable() {
        if (enabled) {
            enabled = false;
            updateReceiver();
        }
    }

    /**
     * Removes the type's entry, releases its dependents and saves. The type's notification is
     * dismissed even when it had no entry.
     */
    public void cancel(PromoType type) {
        ScheduledPromo sched = findScheduled(type);
        if (sched != null) {
            scheduled.remove(sched);
            updateStates(now());
            saveSchedule();
            updateReceiver();
        }
        SeldeVoNotifier.dismiss(type);
    }
}
