/*
 * Implements a countdown budget that the user refills and that runs down in real time, reported as
 * one of four levels. Remaining time is currentTime, the full amount granted at the last refill,
 * minus the monotonic time since lastElapsed. The granted amount and the refill timestamps persist
 * in preferences so the countdown survives restarts. Limits come from client configuration; they
 * are validated, cached in a preference string and reapplied on config changes while running.
 * Refill, applyMode, setPrivacyState and refreshTimer all end in updateLevel, which picks the
 * level and arms a wakeup for the next level boundary; listeners hear once per change.
 */
package com.opera.max.boost;

import android.os.SystemClock;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.StringUtils;
import meters.TimerKind;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimerFactory;
import com.opera.max.util.TimerRegistry;
import com.opera.max.web.WebUsageManager;

import java.util.List;
import java.util.Random;

public abstract class BaseTimer implements
        ClientConfiguration.ConfigListener {
    /**
     * Cached limits as seven comma-separated millisecond values, in the order saveConfig writes
     * and loadConfig reads them.
     */
    private final AppSettings.StringPref configPref;
    /**
     * Wall-clock times of the latest and previous refill; -1 means never set.
     */
    private final AppSettings.LongPref refillTimePref;
    private final AppSettings.LongPref prevRefillTimePref;
    /**
     * Persisted copy of currentTime, written by setCurrentTime and read back, clamped, by the
     * constructor.
     */
    private final AppSettings.LongPref maxTimePref;
    /**
     * When false, enabled starts false and setPrivacyState ignores every request.
     */
    private final boolean enabledByConfig;
    private boolean enabled;
    /**
     * Full amount in ms granted at the last refill; remaining = currentTime - (elapsedRealtime -
     * lastElapsed).
     */
    private long currentTime;
    private long levelTimeMedium;
    private long extendStepRandomMax;
    private long extendStepRandomMin;
    private long extendStep;
    private long levelTimeLow;
    private long lowerLimit;
    private long upperLimit;
    /**
     * Set by start and cleared by stop; the wakeup callback ignores timeouts while it is false.
     */
    private boolean running;
    /**
     * elapsedRealtime value at which the current countdown started; it does not jump when the user
     * changes the wall clock.
     */
    private long lastElapsed;
    private final String prefix;
    private final TimerRegistry notifier = new TimerRegistry();

    private final TimerFactory.TimerHolder wakeupTimer =
            new TimerFactory.TimerHolder(TimerFactory.TimerType.WAKEUP);
    private TimerLevel currentLevel;
    private final TimerFactory.TimerCallback wakeupCallback = new TimerFactory.TimerCallback() {
        @Override
        public void onTimeout() {
            if (running)
                updateLevel();
        }
    };
    private final boolean mobile;
    private final TimerKind timerType;

    public long getRefillInterval() {
        return isTestBuild() ? 60 * 1000L : extendStep;
    }

    public TimerLevel getLevel() {
        return currentLevel;
    }

    public enum TimerLevel {
        OFF,
        LOW,
        MEDIUM,
        HIGH;

        public boolean isActive() {
            return this != OFF;
        }

        public boolean isOff() {
            return this == OFF;
        }
    }

    public enum RefillMode {
        Min,
        Optimal,
        Max
    }

    /**
     * Accepts only positive limits with lower ≤ upper, each step in (0, upper] with randomMin ≤
     * randomMax, and 0 ≤ levelTimeLow ≤ levelTimeMedium < upper; all values in ms.
     */
    private static boolean isValidConfig(long upperLimit, long lowerLimit, long extendStep,
            long extendStepRandomMin, long extendStepRandomMax, long levelTimeLow, long levelTimeMedium) {
        return (lowerLimit > 0)
                && (upperLimit > 0)
                && (upperLimit >= lowerLimit)
                && (extendStep > 0 && extendStep <= upperLimit)
                && (extendStepRandomMin > 0 && extendStepRandomMin <= upperLimit)
                && (extendStepRandomMax > 0 && extendStepRandomMax <= upperLimit)
                && (extendStepRandomMax >= extendStepRandomMin)
                && levelTimeLow >= 0
                && levelTimeLow < upperLimit
                && levelTimeMedium >= 0
                && levelTimeMedium < upperLimit
                && levelTimeMedium >= levelTimeLow;
    }

    /**
     * Adapts a TimerListener to the registry's task type so fireAll calls onTimerChanged with this
     * timer.
     */
    private class ListenerTask extends com.opera.max.util.ListenerTask {
        public ListenerTask(TimerListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((TimerListener) getListener()).onTimerChanged(BaseTimer.this);
        }
    }

    public interface TimerListener {
        void onTimerChanged(BaseTimer timer);
    }

    /**
     * Span from the previous to the latest refill; unset (negative) times become 0, and a start
     * after the end moves the start to 0.
     */
    public TimeSpan getTimeRangeInfo() {
        long startTime = prevRefillTimePref.getValue();
        if (startTime < 0)
            startTime = 0;
        long endTime = refillTimePref.getValue();
        if (endTime < 0)
            endTime = 0;
        if (startTime > endTime)
            startTime = 0;

        return TimeSpan.clamped(startTime, endTime - startTime);
    }

    private long getMinTime() {
        return isTestBuild() ? 60 * 1000L : lowerLimit;
    }

    private long getMediumThreshold() {
        return isTestBuild() ? 120 * 1000L : extendStepRandomMin;
    }

    private long getHighThreshold() {
        return isTestBuild() ? 180 * 1000L : extendStepRandomMax;
    }

    /**
     * Band edges for updateLevel: remaining up to the low value is LOW, up to the max-level value
     * MEDIUM, above it HIGH.
     */
    private long getLowThreshold() {
        return isTestBuild() ? 20 * 1000L : levelTimeLow;
    }

    private long getMaxLevel() {
        return isTestBuild() ? 40 * 1000L : levelTimeMedium;
    }

    /**
     * One minute: the granularity of random refill steps and of refill rounding.
     */
    private long getMinStep() {
        return isTestBuild() ? 60 * 1000L : 1 * 60 * 1000L;
    }

    /**
     * Defaults are in minutes and are scaled to ms by loadConfig and loadLimits; 48 * 60 minutes
     * is a 48-hour ceiling.
     */
    private int defaultUpperLimit() {
        return 48 * 60;
    }

    private int defaultLowerLimit() {
        return mobile ? 4 * 60 : 6 * 60;
    }

    private int defaultExtendStep() {
        return mobile ? 4 * 60 : 6 * 60;
    }

    private int defaultRandomMin() {
        return mobile ? 5 * 60 : 7 * 60;
    }

    private int defaultRandomMax() {
        return mobile ? 8 * 60 : 12 * 60;
    }

    private int defaultLevelTimeLow() {
        return mobile ? 1 * 60 : 15;
    }

    private int defaultLevelTimeMedium() {
        return mobile ? 2 * 60 : 3 * 60;
    }

    public static boolean isTestBuild() {
        return false;
    }

    /**
     * The cached string already holds ms values; it is used only with exactly seven numeric fields
     * that pass isValidConfig. Otherwise all seven fields take the minute-based defaults.
     */
    private void loadConfig() {
        String s = configPref.getValue();
        boolean setDefault = true;
        if (!StringUtils.isEmpty(s)) {
            List<String> parts = StringUtils.split(s, ',', false);
            if (parts.size() == 7) {
                try {
                    long upperLimitTemp = Long.parseLong(parts.get(0));
                    long lowerLimitTemp = Long.parseLong(parts.get(1));
                    long extendStepTemp = Long.parseLong(parts.get(2));
                    long extendStepRandomMinTemp = Long.parseLong(parts.get(3));
                    long extendStepRandomMaxTemp = Long.parseLong(parts.get(4));
                    long levelTimeLowTemp = Long.parseLong(parts.get(5));
                    long levelTimeMediumTemp = Long.parseLong(parts.get(6));
                    if (isValidConfig(upperLimitTemp, lowerLimitTemp, extendStepTemp, extendStepRandomMinTemp, extendStepRandomMaxTemp,
                            levelTimeLowTemp, levelTimeMediumTemp)) {
                        setDefault = false;
                        upperLimit = upperLimitTemp;
                        lowerLimit = lowerLimitTemp;
                        extendStep = extendStepTemp;
                        extendStepRandomMin = extendStepRandomMinTemp;
                        extendStepRandomMax = extendStepRandomMaxTemp;
                        levelTimeLow = levelTimeLowTemp;
                        levelTimeMedium = levelTimeMediumTemp;
                    }
                } catch (Exception e) {
                    // config corrupted, fall back to defaults
                }
            }
        }

        if (setDefault) {
            this.upperLimit = defaultUpperLimit() * 60 * 1000L;
            this.lowerLimit = defaultLowerLimit() * 60 * 1000L;
            this.extendStep = defaultExtendStep() * 60 * 1000L;
            this.extendStepRandomMin = defaultRandomMin() * 60 * 1000L;
            this.extendStepRandomMax = defaultRandomMax() * 60 * 1000L;
            this.levelTimeLow = defaultLevelTimeLow() * 60 * 1000L;
            this.levelTimeMedium = defaultLevelTimeMedium() * 60 * 1000L;
        }
    }

    private void saveConfig() {
        configPref.setValue("" + upperLimit + "," + lowerLimit + "," + extendStep + "," + extendStepRandomMin
                + "," + extendStepRandomMax + "," + levelTimeLow + "," + levelTimeMedium);
    }

    /**
     * Reads limits in minutes under keys built from prefix, each key falling back to its default.
     * Returns true only when the set is valid and differs from the current one. An invalid set is
     * reported to analytics and leaves the fields untouched.
     */
    private boolean loadLimits() {
        ClientConfiguration cfg = ClientConfiguration.getInstance();
        long upperLimit = 60 * 1000L * cfg.getInt(prefix + ".limit.upper", defaultUpperLimit());
        long lowerLimit = 60 * 1000L * cfg.getInt(prefix + ".limit.lower", defaultLowerLimit());
        long extendStep = 60 * 1000L * cfg.getInt(prefix + ".extend.step", defaultExtendStep());
        long extendStepRandomMin = 60 * 1000L
                * cfg.getInt(prefix + ".extend.step.random.min", defaultRandomMin());
        long extendStepRandomMax = 60 * 1000L
                * cfg.getInt(prefix + ".extend.step.random.max", defaultRandomMax());
        long levelTimeLow = 60 * 1000L * cfg.getInt(prefix + ".level.time.low", defaultLevelTimeLow());
        long levelTimeMedium = 60 * 1000L
                * cfg.getInt(prefix + ".level.time.medium", defaultLevelTimeMedium());

        if (isValidConfig(upperLimit, lowerLimit, extendStep, extendStepRandomMin, extendStepRandomMax,
                levelTimeLow, levelTimeMedium)) {
            if (this.upperLimit != upperLimit || this.lowerLimit != lowerLimit
                    || this.extendStep != extendStep || this.extendStepRandomMin != extendStepRandomMin
                    || this.extendStepRandomMax != extendStepRandomMax
                    || this.levelTimeLow != levelTimeLow || this.levelTimeMedium != levelTimeMedium) {
                this.upperLimit = upperLimit;
                this.lowerLimit = lowerLimit;
                this.extendStep = extendStep;
                this.extendStepRandomMin = extendStepRandomMin;
                this.extendStepRandomMax = extendStepRandomMax;
                this.levelTimeLow = levelTimeLow;
                this.levelTimeMedium = levelTimeMedium;
                return true;
            }
        } else {
            Analytics.event(AnalyticsEvent.CLIENT_CONFIG_INVALID)
                    .param(AnalyticsParam.MODE, cfg.getAbGroup("new"))
                    .param(AnalyticsParam.TAG, prefix)
                    .send();
        }
        return false;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    long getMaxTimeLimit() {
        return isTestBuild() ? 7 * 60 * 1000L : upperLimit;
    }

    /**
     * Subtracts the elapsed span from currentTime and floors the result at 0. The result is then
     * capped at currentTime, so a curElapsed before lastElapsed cannot add time. Example: 4 h
     * granted and 1 h elapsed gives 3 h. A disabled timer reports the full amount.
     */
    private long computeRemaining(long curElapsed) {
        if (!isEnabled())
            return currentTime;

        long remainder = Math.max(0, currentTime - (curElapsed - lastElapsed));
        long currentLimit = getCurrentTime();
        if (remainder > currentLimit)
            return currentLimit;
        else
            return remainder;
    }

    /**
     * Clamps to [min time, max limit], then persists the value and updates the level. If the level
     * stays the same, listeners are fired here, so each change notifies exactly once. Returns
     * false when the clamped value equals the current one.
     */
    private boolean setCurrentTime(long time) {
        long maxTimeLimit = getMaxTimeLimit();
        long minTime = getMinTime();
        if (time < minTime)
            time = minTime;
        else if (time > maxTimeLimit)
            time = maxTimeLimit;

        if (time != currentTime) {
            currentTime = time;
            maxTimePref.setValue(currentTime);
            if (!updateLevel()) {
                notifier.fireAll();
            }
            return true;
        }

        return false;
    }

    /**
     * Restarts the countdown now, so remaining equals currentTime. The latest refill time is moved
     * into the previous slot before the new one is stamped.
     */
    private boolean resetTimer() {
        lastElapsed = elapsedRealtime();
        prevRefillTimePref.setValue(refillTimePref.getValue());
        refillTimePref.setValue(now());
        WebUsageManager.getInstance(BoostApplication.getAppContext()).cleanup();
        return updateLevel();
    }

    /**
     * Runs only when loadLimits reports changed limits. currentTime is clamped by direct
     * assignment, so maxTimePref is not rewritten and listeners hear only through a level change.
     */
    private void clampToLimits() {
        if (loadLimits()) {
            if (currentTime < lowerLimit)
                currentTime = lowerLimit;
            if (currentTime > upperLimit)
                currentTime = upperLimit;

            saveConfig();
            updateLevel();
        }
    }

    /**
     * Rounds remaining up to the next whole step above min time. With min time 4 h, step 4 h and 5
     * h left: 4 h + (1 h / 4 h + 1) * 4 h = 8 h. Results at or above the max limit use the limit.
     */
    private boolean computeOptimalTarget() {
        long remaining = getRemaining();
        long maxLimit = getMaxTimeLimit();
        long minTime = getMinTime();
        long delta = getRefillInterval();
        if (remaining <= minTime) {
            return setCurrentTime(minTime);
        } else {
            long result = minTime + ((remaining - minTime) / delta + 1) * delta;
            if (result >= maxLimit) {
                return setCurrentTime(maxLimit);
            } else {
                return setCurrentTime(result);
            }
        }
    }

    private boolean updateLevel() {
        long timeLeft = getRemaining();
        long offset = 0;

        TimerLevel level;
        long threshold = getLowThreshold();
        long threshold2 = getMaxLevel();

        // offset is the band's lower edge, so the wakeup fires at the next boundary. With edges of
        // 1 h and 2 h and 90 min left, the level is MEDIUM and the wakeup is set 30 min out; LOW
        // wakes at expiry.
        if (timeLeft <= 0) {
            level = TimerLevel.OFF;
            offset = timeLeft = 0;
        } else if (timeLeft <= threshold) {
            level = TimerLevel.LOW;
        } else if (timeLeft <= threshold2) {
            level = TimerLevel.MEDIUM;
            offset = threshold;
        } else {
            level = TimerLevel.HIGH;
            offset = threshold2;
        }

        // wake up again when the current level runs out
        long levelTimeLeft = timeLeft - offset;
        // A disabled or expired timer keeps no wakeup pending.
        if (!isEnabled() || levelTimeLeft <= 0)
            wakeupTimer.cancel();
        else
            wakeupTimer.start(levelTimeLeft, wakeupCallback);
        return setLevel(level);
    }

    /**
     * Notifies and returns true only when the level actually changes; null is ignored.
     */
    protected boolean setLevel(TimerLevel level) {
        if (level == null || level == currentLevel)
            return false;
        currentLevel = level;
        notifier.fireAll();
        return true;
    }

    /**
     * Sets the minimum amount and backdates the countdown start by it, so nothing remains.
     * setCurrentTime evaluates the level before lastElapsed moves, so callers run updateLevel
     * afterwards.
     */
    private boolean resetToMin() {
        boolean fired = setCurrentTime(getMinTime());
        lastElapsed = elapsedRealtime() - currentTime;
        long timeMillis = now();
        prevRefillTimePref.setValue(timeMillis - currentTime * 2);
        refillTimePref.setValue(timeMillis - currentTime);
        return fired;
    }

    BaseTimer(TimerKind timerType, String prefix, boolean mobile,
            boolean enabledByConfig, boolean isEnabled) {
        this.timerType = timerType;
        this.prefix = prefix;
        this.mobile = mobile;
        this.enabledByConfig = enabledByConfig;
        this.enabled = enabledByConfig && isEnabled;

        configPref = SettingsFacade.getSettings().getStringPref(
                "PREF_NAME_TIMER_CONFIG_" + timerType.name(), null);
        // Must run before maxTimePref is created, because that preference's default comes from
        // getMinTime and so from the loaded lowerLimit.
        loadConfig();

        prevRefillTimePref = SettingsFacade.getSettings().getLongPref(
                "PREF_NAME_TIMER_PREV_REFILL_TIME_" + timerType.name(), -1L);
        refillTimePref = SettingsFacade.getSettings().getLongPref(
                "PREF_NAME_TIMER_REFILL_TIME_" + timerType.name(), -1L);
        maxTimePref = SettingsFacade.getSettings().getLongPref("PREF_NAME_TIMER_MAX_TIME_"
                + timerType.name(), getMinTime());
        currentTime = Math.min(getMaxTimeLimit(), Math.max(getMinTime(), maxTimePref.getValue()));

        // Rebuilds lastElapsed from the wall-clock refill time, since the monotonic clock restarts
        // with the device. With no refill time the timer starts expired, and a refill time in the
        // future restarts it now. Otherwise the wall-clock time since the refill carries over.
        long eReal = elapsedRealtime();
        long refillTime = refillTimePref.getValue();
        long time = now();
        if (refillTime < 0) {
            lastElapsed = eReal - currentTime;
            refillTimePref.setValue(time - currentTime);
        } else if (refillTime > time) {
            lastElapsed = eReal;
            refillTimePref.setValue(time);
        } else {
            lastElapsed = eReal - (time - refillTime);
        }
        updateLevel();
    }

    public long getRemaining() {
        return computeRemaining(elapsedRealtime());
    }

    /**
     * Disabled or OFF timers pass -1, which makes formatRemainder return null.
     */
    public TimeFormatter.FormattedTime formatRemaining(
            TimeFormatter.AppearanceSpec spec) {
        return TimeFormatter.formatRemainder(isEnabled() && isLevelActive() ? getRemaining()
                : -1, spec, false);
    }

    /**
     * Milliseconds since the countdown reached zero; 0 while time remains or when disabled.
     */
    public long getElapsed() {
        if (!isEnabled()) {
            return 0;
        }
        return Math.max(0, elapsedRealtime() - (lastElapsed + currentTime));
    }

    /**
     * True only with at least 5 minutes of headroom; with a 48 h limit and 47 h 57 min left it
     * returns false.
     */
    public boolean canAddTime() {
        if (!isEnabled())
            return false;

        long limit = (isTestBuild() ? 1000 : 60 * 1000L) * 5;
        long remaining = getRemaining();
        if ((getMaxTimeLimit() - remaining) >= limit)
            return true;
        else
            return false;
    }

    public boolean isLevelActive() {
        return currentLevel.isActive();
    }

    public boolean isLevelOff() {
        return currentLevel.isOff();
    }

    /**
     * Both remaining values use one monotonic sample. After resetTimer, remaining is capped at
     * currentTime, so the result is the new amount minus the old remaining. Listeners fire once,
     * either through the setters or here when nothing changed.
     */
    public long applyMode(RefillMode mode) {
        if (!isEnabled()) {
            return 0L;
        }
        long now = elapsedRealtime();
        long remaining = computeRemaining(now);
        boolean fired = false;
        if (mode == RefillMode.Min) {
            fired |= setCurrentTime(getMinTime());
        } else if (mode == RefillMode.Optimal) {
            fired |= computeOptimalTarget();
        } else if (mode == RefillMode.Max) {
            fired |= setCurrentTime(getMaxTimeLimit());
        }
        fired |= resetTimer();
        if (!fired) {
            notifier.fireAll();
        }
        return computeRemaining(now) - remaining;
    }

    public void removeListener(TimerListener listener) {
        notifier.removeByOwner(listener);
    }

    /**
     * Disabling drops the timer to the minimum amount with nothing remaining before the level is
     * re-evaluated.
     */
    public void setPrivacyState(boolean state) {
        if (!enabledByConfig || enabled == state) {
            return;
        }

        enabled = state;
        boolean fired = false;
        if (!enabled) {
            fired |= resetToMin();
        }
        WebUsageManager.getInstance(BoostApplication.getAppContext()).cleanup();
        fired |= updateLevel();
        if (!fired) {
            notifier.fireAll();
        }
    }

    /**
     * Repeated calls do nothing. Registers for config changes and applies current limits, then
     * creates the wakeup timer and lets updateLevel schedule it.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        ClientConfiguration cfg = ClientConfiguration.getInstance();
        cfg.addListener(this);
        clampToLimits();
        wakeupTimer.createTimer();
        updateLevel();
    }

    /**
     * State and preferences stay, so a later start resumes the same countdown.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        ClientConfiguration cfg = ClientConfiguration.getInstance();
        cfg.removeListener(this);
        wakeupTimer.release();
    }

    public void addListener(TimerListener listener) {
        notifier.add(new ListenerTask(listener));
    }

    /**
     * The probabilistic step is the medium threshold plus a random whole number of minute steps,
     * up to the high threshold. With 5 h and 8 h, cnt is 180, so the step is 5 h to 8 h in 1 min
     * increments.
     */
    public long refill(boolean probabilistic) {
        if (!isEnabled()) {
            return 0L;
        }
        long remaining = getRemaining();
        long delta = getRefillInterval();
        if (probabilistic) {
            long t = getMediumThreshold();
            long maxTime = getHighThreshold();
            long minStep = getMinStep();
            int cnt = (int) ((maxTime - t) / minStep);
            if (cnt > 0) {
                Random random = new Random();
                t += random.nextInt(cnt + 1) * minStep;
            }
            delta = t;
        }
        // round the new time up to a whole step
        long target = remaining + delta + getMinStep() - 1;
        // Example: 61,500 ms left plus a 4 h step gives 14,461,500; adding 59,999 and dropping the
        // remainder leaves 14,520,000, which is 242 min.
        target -= target % getMinStep();
        boolean fired = setCurrentTime(target);
        fired |= resetTimer();
        if (!fired) {
            notifier.fireAll();
        }
        // The gain is less than the step when the target was clamped at the max limit.
        return getCurrentTime() - remaining;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Expires an enabled timer at once, keeping the minimum amount as its base.
     */
    public void refreshTimer() {
        if (!isEnabled()) {
            return;
        }
        boolean fired = resetToMin();
        fired |= updateLevel();
        if (!fired) {
            notifier.fireAll();
        }
    }

    @Override
    public void onConfigChanged() {
        // Called only between start and stop, while this timer is registered.
        clampToLimits();
    }

    public long getCurrentTime() {
        return currentTime;
    }
}
