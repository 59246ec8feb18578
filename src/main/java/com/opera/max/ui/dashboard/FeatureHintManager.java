/*
 * Tracks which app features should show a "new feature" hint badge, keeps each feature's hint
 * level in shared preferences, and draws the badge next to a view. The constructor reconciles
 * stored levels with the current code version and with which features are available now, and picks
 * the starting set of visible hints. Views ask through HintCondition whether to show a hint, and
 * register listeners that are told when a level changes. Levels only rise over time: new, then
 * opened, then displayed, until hidden removes the feature from memory. All in-memory state lives
 * in one lazily built instance shared by every caller.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.opera.max.BoostApplication;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.WebConnectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.listeners.ManagerCallbackTask;
import app.ui.listeners.ManagerStopTask;

public class FeatureHintManager {
    /**
     * When set, the constructor wipes all stored preferences first and uses this value as the
     * previous version, so each run behaves like a fresh install.
     */
    private static final Integer OVERRIDE_CURRENT_VERSION = null;
    private static final Integer OVERRIDE_INSTALL_VERSION = null;

    /**
     * Compared with each Feature.minVersion and with the stored version to decide which features
     * count as new on this run.
     */
    private static final int CURRENT_VERSION = 10;

    // hint levels, stored in the lower bits of a feature's preference value
    private static final int LEVEL_NEW = 0;
    private static final int LEVEL_OPENED = 1;
    private static final int LEVEL_DISPLAYED = 2;
    private static final int LEVEL_HIDDEN = 3;
    private static final int LEVEL_UNAVAILABLE = 4;
    /**
     * Masks the level out of a stored value; for example LEVEL_OPENED stored with FLAG_VISIBLE is
     * 0x11, and 0x11 & 7 gives back 1.
     */
    private static final int LEVEL_MASK = 7;

    // extra bits of a feature's preference value
    private static final int FLAG_VISIBLE = 0x10;
    private static final int FLAG_ALTERNATE = 0x20;

    private static final String KEY_INSTALL_VERSION = "INSTALL_VERSION";
    private static final String KEY_CURRENT_VERSION = "CURRENT_VERSION";
    private static final String KEY_LAST_HINT_CLEARED_TIME = "LAST_HINT_CLEARED_TIME";

    /**
     * Each constant carries the version it first applies to, a bit set read by the selection code,
     * and a priority where the higher number wins when several hints compete.
     */
    public enum Feature {
        SummaryCardToggle(0, 3, 1000),
        LaunchApplicationButton(0, 3, 1000),
        AppDetails(0, 3, 1000),
        SavingsNotificationSetting(0, 3, 2000),
        AppSavingsBlocking(0, 3, 3000),
        AppMobileBlocking(0, 3, 3000),
        AppWifiBlocking(0, 3, 3000),
        AppBackgroundBlocking(2, 3, 3000),
        Privacy(4, 3, 4000),
        VIPMode(7, 3, 3000),
        DNSPicker(8, 3, 3000),
        AppPrivacyBlocking(9, 3, 3000),
        WiFiScan(9, 3, 3000),
        CountrySelector(10, 3, 3000);

        private final int minVersion; // features newer than the previously run version get a hint
        /**
         * Bits 1 and 2 (tested together as & 3) make a feature eligible for selection, bit 4 keeps
         * it out of the priority pick and handles it in a separate pass, and bit 8 marks it for
         * the alternate flag.
         */
        private final int flags;
        private final int priority;

        Feature(int minVersion, int flags, int priority) {
            this.minVersion = minVersion;
            this.flags = flags;
            this.priority = priority;
        }

        /**
         * The resulting condition holds while this feature is visible and its level is still new,
         * opened or displayed.
         */
        public HintCondition toCondition() {
            return toConditionAt(LEVEL_DISPLAYED);
        }

        public HintCondition toConditionAt(int level) {
            Set<Feature> features = new HashSet<>();
            features.add(this);
            return new HintCondition(features, level);
        }

        public int getLevel(Context context) {
            return getInstance(context).getFeatureLevel(this);
        }

        /**
         * Goes through setFeatureLevel, so a level lower than or equal to the current one is
         * ignored.
         */
        public void setLevel(Context context, int level) {
            getInstance(context).setFeatureLevel(this, level);
        }

        public void hide(Context context) {
            getInstance(context).setFeatureLevel(this, LEVEL_HIDDEN);
        }

        public void pause(Context context) {
            getInstance(context).setFeatureLevel(this, LEVEL_DISPLAYED);
        }

        public void defer(Context context) {
            getInstance(context).setFeatureLevel(this, LEVEL_OPENED);
        }
    }

    /**
     * Identity-based: no equals is defined, so the listener set holds each condition instance
     * separately.
     */
    public static class HintCondition {
        private final Set<Feature> features;
        private final int maxLevel;
        private HintListener listener;

        public HintCondition(Set<Feature> features) {
            this(features, LEVEL_DISPLAYED);
        }

        public HintCondition(Set<Feature> features, int level) {
            this.features = features;
            this.maxLevel = level;
        }

        public void setListener(HintListener listener) {
            // An empty condition such as NONE can never be satisfied and is never registered;
            // passing null unregisters the condition from the manager.
            if (features.isEmpty() || this.listener == listener)
                return;

            this.listener = listener;

            FeatureHintManager.getInstance(BoostApplication.getAppContext()).setListening(this, this.listener != null);
        }

        /**
         * Holds when at least one of its features is currently visible and has a level at or below
         * maxLevel; hidden or unavailable features are not in featureLevels and never satisfy it.
         */
        public boolean isSatisfied() {
            FeatureHintManager manager = FeatureHintManager.getInstance(BoostApplication.getAppContext());

            for (Feature feature : features) {
                if (!manager.visibleFeatures.contains(feature))
                    continue;

                Integer value = manager.featureLevels.get(feature);
                if (value == null || value > maxLevel)
                    continue;

                return true;
            }

            return false;
        }
    }

    public interface HintListener {
        void onChanged();
    }

    /**
     * Treats the app as updated when its last update came at least one minute after first install;
     * if the package lookup fails it reports not updated.
     */
    private static boolean isAppUpdated(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long timeDiff = packageInfo.lastUpdateTime - packageInfo.firstInstallTime;

            if (timeDiff < DateUtils.MINUTE_IN_MILLIS) // 60sec
                return false;

            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Shared empty condition returned by the parsers when no feature matched.
     */
    public static final HintCondition NONE = new HintCondition(new HashSet<>(0));

    private final Drawable hintIcon;
    private final SharedPreferences prefs;
    private final Map<Feature, Integer> featureLevels = new HashMap<>();
    private final Set<Feature> visibleFeatures = new HashSet<>();
    private final Set<Feature> flaggedFeatures = new HashSet<>();
    /**
     * Conditions that currently have a listener; filled and emptied only by
     * HintCondition.setListener.
     */
    private final Set<HintCondition> listeners = new HashSet<>();
    private final Context appContext;
    /**
     * Install version as stored, or as chosen on a first run; refreshVisibleHints compares it with
     * CURRENT_VERSION.
     */
    private final int storedVersion;

    private static FeatureHintManager sInstance;

    /**
     * Built from the context of the first call; contexts passed on later calls are ignored.
     */
    public static FeatureHintManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FeatureHintManager(context);

        return sInstance;
    }

    public static void notifyFeature(FeatureHintManager manager, Feature feature) {
        manager.dispatchFeature(feature);
    }

    public static void notifyAllListeners(FeatureHintManager manager) {
        manager.dispatchAllListeners();
    }

    /**
     * Packs the level and both flags into one int for storage; a feature no longer in memory is
     * written as plain LEVEL_HIDDEN with no flags.
     */
    private int computeStoredValue(Feature feature) {
        Integer level = featureLevels.get(feature);
        if (level == null)
            return LEVEL_HIDDEN;

        return level
                | (visibleFeatures.contains(feature) ? FLAG_VISIBLE : 0)
                | (flaggedFeatures.contains(feature) ? FLAG_ALTERNATE : 0);
    }

    private FeatureHintManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("com.opera.max.ui.features", Context.MODE_PRIVATE);

        if (OVERRIDE_CURRENT_VERSION != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear().commit();
        }

        // -1 means no install version has been stored yet, which the code treats as a first run.
        int installVersion = prefs.getInt(KEY_INSTALL_VERSION, -1);
        int oldVersion = prefs.getInt(KEY_CURRENT_VERSION, -1);
        boolean needsMigrate = false;

        // Restores levels from an earlier run, following availability changes: a feature that was
        // unavailable and is now available goes back to new and forces a migration pass, and a
        // feature that became unavailable is written back as unavailable.
        if (installVersion != -1) {
            // restore the stored levels and follow changes in feature availability
            for (Feature feature : Feature.values()) {
                if (prefs.contains(feature.toString())) {
                    int value = prefs.getInt(feature.toString(), LEVEL_HIDDEN);
                    int level = value & LEVEL_MASK;
                    boolean available = isFeatureAvailable(feature);
                    int flags = ((feature.flags & 8) == 8) ? FLAG_ALTERNATE : 0;

                    if (level == LEVEL_UNAVAILABLE && available) {
                        needsMigrate = true;
                        value = flags;
                        level = LEVEL_NEW;
                    } else if (level != LEVEL_UNAVAILABLE && !available) {
                        value = flags | LEVEL_UNAVAILABLE;
                        level = LEVEL_UNAVAILABLE;
                        prefs.edit().putInt(feature.toString(), value).apply();
                    }

                    // Only new, opened and displayed levels stay in memory, so hidden and
                    // unavailable features are left out of every lookup.
                    if (level < LEVEL_HIDDEN) {
                        featureLevels.put(feature, level);

                        if ((value & FLAG_VISIBLE) != 0)
                            visibleFeatures.add(feature);

                        if ((value & FLAG_ALTERNATE) != 0)
                            flaggedFeatures.add(feature);

                    }
                }
            }
        }

        // Runs on a first run, after a version change, or when a feature came back from
        // unavailable.
        if (oldVersion != CURRENT_VERSION || needsMigrate) {
            if (installVersion == -1) {
                // On a first run oldVersion becomes 0 if the app was updated and -1 otherwise;
                // with -1 every feature counts as new, while with 0 features whose minVersion is
                // 0, such as SummaryCardToggle, are skipped.
                oldVersion = OVERRIDE_CURRENT_VERSION != null ? OVERRIDE_CURRENT_VERSION : (isAppUpdated(appContext) ? 0 : -1);
                installVersion = OVERRIDE_INSTALL_VERSION != null ? OVERRIDE_INSTALL_VERSION : CURRENT_VERSION;
            }

            storedVersion = installVersion;

            boolean added = false;
            SharedPreferences.Editor editor = prefs.edit();

            for (Feature feature : Feature.values()) {
                // Example: after an upgrade from stored version 9, only CountrySelector
                // (minVersion 10) becomes new here.
                if (feature.minVersion > oldVersion) {
                    boolean alternate = (feature.flags & 8) == 8;

                    if (isFeatureAvailable(feature)) {
                        featureLevels.put(feature, LEVEL_NEW);
                        added = true;

                        if (alternate)
                            flaggedFeatures.add(feature);

                    } else {
                        int flags = alternate ? FLAG_ALTERNATE : 0;
                        // Unavailable new features are stored as unavailable, so a later run can
                        // return them to new once they become available.
                        editor.putInt(feature.toString(), flags | LEVEL_UNAVAILABLE);
                    }
                }
            }

            // A fresh install stores CURRENT_VERSION as its install version, so this pass runs
            // only for older installs that gained features, or after a migration.
            if ((CURRENT_VERSION > storedVersion && added) || needsMigrate) {
                refreshVisibleHints(CURRENT_VERSION, false);
            }

            editor.putInt(KEY_INSTALL_VERSION, installVersion);
            editor.putInt(KEY_CURRENT_VERSION, CURRENT_VERSION);
            // Resetting the cleared time makes maybeShowHints wait the full two days before
            // picking hints again.
            editor.putLong(KEY_LAST_HINT_CLEARED_TIME, System.currentTimeMillis());
            // Written after the refresh so that the visible flag chosen there is stored with each
            // level.
            for (Feature feature : featureLevels.keySet()) {
                editor.putInt(feature.toString(), computeStoredValue(feature));
            }
            editor.apply();

            // Runs after the batch above has been applied, because setFeatureLevel writes and
            // posts its own update for the feature.
            if (WebConnectionManager.ensureInstance(context).isCurrentActive()) {
                setFeatureLevel(Feature.Privacy, LEVEL_HIDDEN);
            }

            if (PlanManager.getInstance().isFreemium()) {
                setFeatureLevel(Feature.VIPMode, LEVEL_HIDDEN);
            }
        } else {
            storedVersion = installVersion;
        }

        hintIcon = ContextCompat.getDrawable(context, AppResources.Drawables.feature_hint_icon);
        if (hintIcon != null) {
            // Bounds are set to the icon's own size, since drawClamped only translates the canvas
            // before drawing.
            hintIcon.setBounds(0, 0, hintIcon.getIntrinsicWidth(), hintIcon.getIntrinsicHeight());
        }
    }

    /**
     * Bit-4 features are left out, so only the priority-picked hints count as pending.
     */
    private boolean hasHintAtLevel(int level) {
        for (Feature feature : visibleFeatures) {
            if ((feature.flags & 4) != 0)
                continue;

            Integer value = featureLevels.get(feature);
            if (value != null && value <= level)
                return true;
        }

        return false;
    }

    public void drawIcon(Canvas canvas, View view, View rootView) {
        if (hintIcon != null) {
            drawHintIcon(hintIcon, canvas, view, rootView);
        }
    }

    /**
     * Gives -1 when there are no attributes or the icon attribute is missing.
     */
    public int readIconResId(AttributeSet attrs) {
        if (attrs == null)
            return -1;

        TypedArray array = appContext.obtainStyledAttributes(attrs, AppResources.Styleable.FeatureHint, 0, 0);
        try {
            return array.getResourceId(AppResources.Styleable.FeatureHint_icon, -1);
        } finally {
            array.recycle();
        }
    }

    /**
     * Example: "OPENED:AppDetails|VIPMode" gives a condition on two features with maxLevel
     * LEVEL_OPENED; an unknown prefix is stripped but keeps LEVEL_DISPLAYED, and a colon at index
     * 0 is not read as a prefix.
     */
    public HintCondition parseCondition(AttributeSet attrs) {
        if (attrs == null)
            return NONE;

        TypedArray array = appContext.obtainStyledAttributes(attrs, AppResources.Styleable.FeatureHint, 0, 0);
        Set<Feature> features = new HashSet<>();
        int action = LEVEL_DISPLAYED;

        try {
            // [LEVEL:]feature1|feature2|feature3
            String qualifier = array.getString(AppResources.Styleable.FeatureHint_features);
            if (qualifier != null) {
                int operatorIdx = qualifier.indexOf(':');
                if (operatorIdx > 0) {
                    String op = qualifier.substring(0, operatorIdx);

                    if ("NEW".equals(op))
                        action = LEVEL_NEW;
                    else if ("OPENED".equals(op))
                        action = LEVEL_OPENED;
                    else if ("DISPLAYED".equals(op))
                        action = LEVEL_DISPLAYED;

                    qualifier = qualifier.substring(operatorIdx + 1);
                }

                List<String> tokens = StringUtils.split(qualifier, '|', false);
                for (String token : tokens) {
                    try {
                        // Names are matched exactly after trimming; unknown names are logged and
                        // skipped, not thrown.
                        Feature feature = Feature.valueOf(token.trim());
                        features.add(feature);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            array.recycle();
        }

        return features.isEmpty() ? NONE : new HintCondition(features, action);
    }

    /**
     * Null entries are dropped; an array with no usable entries yields NONE.
     */
    public HintCondition createCondition(Feature[] constants, int action) {
        Set<Feature> features = new HashSet<>();

        for (Feature feature : constants) {
            if (feature != null)
                features.add(feature);
        }

        return features.isEmpty() ? NONE : new HintCondition(features, action);
    }

    /**
     * Picks a new set of hints only when no pending hint is still at new or opened and at least
     * two days have passed since hints were last cleared; for example, after 36 hours it returns
     * false.
     */
    public boolean maybeShowHints() {
        if (hasHintAtLevel(LEVEL_OPENED))
            return false;

        long lastHintClearedTime = prefs.getLong(KEY_LAST_HINT_CLEARED_TIME, 0);
        if (System.currentTimeMillis() - lastHintClearedTime < 2L * DateUtils.DAY_IN_MILLIS)
            return false;

        if (refreshVisibleHints(-1, true)) {
            // Posted to the main thread, so its work happens after this call returns.
            MainThread.getInstance().getHandler().post(new ManagerStopTask(this));
            return true;
        }

        return false;
    }

    // updateVersion -1 considers features of any version
    private boolean refreshVisibleHints(int updateVersion, boolean showLevelNewFeatures) {
        // A given version shows only the hints for features that first appeared in that version.
        if (updateVersion != -1) {
            recomputeVisible(updateVersion, LEVEL_OPENED);
        } else if (storedVersion != CURRENT_VERSION) {
            // walk back from the newest version until some hint applies
            for (int version = CURRENT_VERSION; version > -1; --version) {
                recomputeVisible(version, LEVEL_OPENED);
                if (!visibleFeatures.isEmpty())
                    break;
            }
        } else {
            recomputeVisible(-1, LEVEL_OPENED);
        }

        // Bit-4 features at new or opened are added on top of the priority pick, whatever their
        // priority, provided their version matches.
        for (Map.Entry<Feature, Integer> entry : featureLevels.entrySet()) {
            Feature feature = entry.getKey();

            if (entry.getValue() <= LEVEL_OPENED
                    && (feature.flags & 4) != 0
                    && (updateVersion == -1 || feature.minVersion == updateVersion)
                    && ((feature.minVersion == CURRENT_VERSION && (feature.flags & 1) != 0) || (feature.flags & 3) != 0)) {
                visibleFeatures.add(feature);
            }
        }

        // Sets the visible bit on the stored value of each visible feature, starting from 0 when
        // nothing is stored yet.
        if (showLevelNewFeatures) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Feature feature : visibleFeatures) {
                editor.putInt(feature.toString(), prefs.getInt(feature.toString(), 0) | FLAG_VISIBLE);
            }
            editor.apply();
        }

        return !visibleFeatures.isEmpty();
    }

    private void setListening(HintCondition condition, boolean listening) {
        if (listening)
            listeners.add(condition);
        else
            listeners.remove(condition);
    }

    private void dispatchAllListeners() {
        // Calls every registered listener, whatever features its condition names.
        for (HintCondition condition : listeners) {
            condition.listener.onChanged();
        }
    }

    /**
     * Only conditions that name the given feature are called.
     */
    private void dispatchFeature(Feature feature) {
        for (HintCondition condition : listeners) {
            if (condition.features.contains(feature))
                condition.listener.onChanged();
        }
    }

    // keeps only the eligible features of the highest priority
    private void recomputeVisible(int minVersion, int maxLevel) {
        // The set is cleared first, so a call leaves only this pass's picks.
        visibleFeatures.clear();
        int chosenFeaturePriority = 0;

        for (Map.Entry<Feature, Integer> entry : featureLevels.entrySet()) {
            Feature feature = entry.getKey();
            if (entry.getValue() > maxLevel)
                continue;

            if (minVersion > -1 && feature.minVersion != minVersion)
                continue;

            if ((feature.flags & 4) != 0)
                continue;

            if (feature.minVersion < CURRENT_VERSION && (feature.flags & 3) == 0)
                continue;

            if (feature.minVersion == CURRENT_VERSION && (feature.flags & 1) == 0)
                continue;

            // Features with bit 8 that already carry the alternate flag are left out of the pick.
            if ((feature.flags & 8) == 8 && flaggedFeatures.contains(feature))
                continue;

            // Ties join the set and a higher priority replaces it; for example, eligible
            // priorities 1000, 3000 and 3000 leave the two 3000 features, in any map order.
            if (feature.priority == chosenFeaturePriority) {
                visibleFeatures.add(feature);
            } else if (feature.priority > chosenFeaturePriority) {
                visibleFeatures.clear();
                visibleFeatures.add(feature);
                chosenFeaturePriority = feature.priority;
            }
        }
    }

    /**
     * Availability is checked first, so an unavailable feature reports LEVEL_UNAVAILABLE even
     * while it is still held in memory.
     */
    private int getFeatureLevel(Feature feature) {
        if (isFeatureAvailable(feature)) {
            Integer value = featureLevels.get(feature);
            return value != null ? value : LEVEL_HIDDEN;
        } else {
            return LEVEL_UNAVAILABLE;
        }
    }

    /**
     * Ignored for features not in memory. Example: after pause sets a feature to displayed (2), a
     * later defer (opened, 1) does nothing, and hide removes it from memory and from the visible
     * set.
     */
    private void setFeatureLevel(Feature feature, int level) {
        if (!featureLevels.containsKey(feature))
            return;

        if (level <= featureLevels.get(feature)) {
            // levels only move upwards
            return;
        } else if (level >= LEVEL_HIDDEN) {
            featureLevels.remove(feature);
            visibleFeatures.remove(feature);
        } else {
            featureLevels.put(feature, level);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(feature.toString(), computeStoredValue(feature));
        // When no pending hint at new or opened remains, the cleared time restarts the two-day
        // wait in maybeShowHints.
        if (!hasHintAtLevel(LEVEL_OPENED)) {
            editor.putLong(KEY_LAST_HINT_CLEARED_TIME, System.currentTimeMillis());
        }
        editor.apply();

        // Listeners are reached through a task posted to the main thread, not from inside this
        // call.
        MainThread.getInstance().getHandler().post(new ManagerCallbackTask(this, feature));
    }

    /**
     * This is evaluated on every call, so it follows the current flags and layout.
     */
    private boolean isFeatureAvailable(Feature feature) {
        // Features not listed here are always available.
        switch (feature) {
            case Privacy:
            case AppPrivacyBlocking:
                return !BoostManager.isPrivacyDisabled();
            case VIPMode:
                return !BoostManager.isVipModeDisabled();
            case DNSPicker:
                return FeatureFlags.hasDnsPicker();
            case AppMobileBlocking:
            case AppWifiBlocking:
            case AppBackgroundBlocking:
            case AppSavingsBlocking:
                return UiUtils.shouldUseCompactLayout(appContext);
            case SavingsNotificationSetting:
                return FeatureFlags.hasSavingsNotificationSetting();
            case WiFiScan:
                return FeatureFlags.hasWifiScan();
            case CountrySelector:
                return CountryManager.isAvailable();
            default:
                return true;
        }
    }

    /**
     * Places the icon relative to rootView: it sums the view offsets up the hierarchy, picks an
     * anchor point inside the view, then draws the icon centred on that point but kept inside
     * rootView.
     */
    public static void drawHintIcon(Drawable hintIcon, Canvas canvas, View parentView, View rootView) {
        boolean isRtl = ViewCompat.getLayoutDirection(parentView) == View.LAYOUT_DIRECTION_RTL;

        PointF offset = new PointF();
        canvas.save();
        accumulateOffset(offset, parentView, rootView);

        try {
            if (parentView instanceof TextView) {
                TextView textView = (TextView) parentView;
                int compoundIndex;

                // The start-side compound drawable is tried first (left in LTR, right in RTL), and
                // the other side is used when that slot is empty.
                if (isRtl) {
                    compoundIndex = 2;
                } else {
                    compoundIndex = 0;
                }

                int fallbackIndex = isRtl ? 0 : 2;
                Drawable[] drawables = textView.getCompoundDrawables();
                int index;
                if (drawables[compoundIndex] != null) {
                    index = compoundIndex;
                } else {
                    index = fallbackIndex;
                }

                Drawable compound = drawables[index];
                if (compound != null) {
                    Rect bounds = compound.copyBounds();
                    float hCenter = textView.getHeight() - textView.getCompoundPaddingBottom() - textView.getCompoundPaddingTop();
                    // Gives the drawable's top edge when it is centred vertically; for example,
                    // height 100, top and bottom padding 10 and drawable height 20 give (80 - 20)
                    // / 2 + 10 = 40.
                    float cy = (hCenter - bounds.height()) / 2 + textView.getCompoundPaddingTop();
                    float cx;

                    // In both branches the anchor ends on the drawable's right edge in LTR and its
                    // left edge in RTL, so the icon is centred on that corner.
                    if (index == 2) {
                        cx = textView.getWidth() - textView.getPaddingRight();
                        if (isRtl) {
                            cx -= bounds.width();
                        }
                        offsetPoint(offset, cx, cy);
                    } else {
                        cx = textView.getPaddingLeft();
                        if (!isRtl) {
                            cx += bounds.width();
                        }
                        offsetPoint(offset, cx, cy);
                    }


                    drawClamped(hintIcon, canvas, rootView, offset);
                } else {
                    // Without a compound drawable the icon follows the first text line; if the
                    // text has no layout yet, nothing is drawn.
                    Layout layout = textView.getLayout();
                    offsetPoint(offset,
                            textView.getCompoundPaddingLeft(),
                            textView.getCompoundPaddingTop());

                    if (layout != null) {
                        int line = 0;
                        // Ascent is negative, so this sits 80% of the ascent above the baseline,
                        // near the top of the glyphs.
                        float cy = layout.getLineBaseline(line) + layout.getLineAscent(line) * 0.8f;
                        float hSpace = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
                        float lineWidth = layout.getLineMax(line);
                        int dir = layout.getParagraphDirection(line);
                        // 0: centered, -1: right-aligned
                        int gravity = UiUtils.getTextDirection(dir, layout.getParagraphAlignment(line));
                        // Gap between the text and the icon, taken as the icon width divided by
                        // 2.7.
                        float spacing = ActivityUtils.getDrawableWidth(hintIcon) / 2.7f;
                        float cx;

                        // Centred text puts the icon after the line in LTR or before it otherwise;
                        // right-aligned text puts it before the line; any other alignment puts it
                        // after the line's end.
                        if (gravity == 0) {
                            cx = (hSpace - lineWidth) / 2;
                            if (dir == Layout.DIR_LEFT_TO_RIGHT) {
                                cx += lineWidth + spacing;
                            } else {
                                cx -= spacing;
                            }
                        } else if (gravity == -1) {
                            cx = (hSpace - lineWidth) - spacing;
                        } else {
                            cx = lineWidth + spacing;
                        }

                        offsetPoint(offset, cx, cy);
                        drawClamped(hintIcon, canvas, rootView, offset);
                    }
                }
            } else if (parentView instanceof ImageView) {
                ImageView imageView = (ImageView) parentView;
                Drawable drawable = imageView.getDrawable();

                if (drawable != null) {
                    Rect bounds = drawable.copyBounds();
                    ImageView.ScaleType scaleType = imageView.getScaleType();

                    // Only CENTER scaling moves the anchor onto the centred drawable; for other
                    // scale types the anchor stays at the view's top-left.
                    switch (scaleType) {
                        case CENTER:
                            float cx = (parentView.getWidth() - bounds.width()) / 2.0f;
                            float cy = (parentView.getHeight() - bounds.height()) / 2.0f;
                            offsetPoint(offset, cx, cy);
                            break;
                    }

                    // In LTR the anchor moves to the drawable's right edge; in RTL it stays at the
                    // left edge.
                    if (!isRtl)
                        offsetPoint(offset, bounds.width(), 0);

                    drawClamped(hintIcon, canvas, rootView, offset);
                }
            }
        } finally {
            // Restoring here also undoes the translate done in drawClamped, even if drawing
            // throws.
            canvas.restore();
        }
    }

    private static void offsetPoint(PointF point, float x, float y) {
        point.x += x;
        point.y += y;
    }

    /**
     * Adds the position of the start view and of each ancestor, but not the stop view itself; if
     * the stop view is not an ancestor, the sum runs until the parent is not a View.
     */
    private static void accumulateOffset(PointF point, View startView, View stopView) {
        View view = startView;

        while (view != null && view != stopView) {
            point.x += view.getX();
            point.y += view.getY();

            ViewParent parent = view.getParent();
            if (!(parent instanceof View))
                break;

            view = (View) parent;
        }
    }

    /**
     * Turns the centre point into a top-left corner, clamped to the bounds view; with a 24-wide
     * icon, x = 5 becomes 0, x = 295 in a 300-wide view becomes 276, and x = 100 becomes 88.
     */
    private static void drawClamped(Drawable drawable, Canvas canvas, View bounds, PointF clampedPoint) {
        float drawableWidth = ActivityUtils.getDrawableWidth(drawable);
        float drawableHeight = ActivityUtils.getDrawableHeight(drawable);

        float halfWidth = drawableWidth / 2;
        float halfHeight = drawableHeight / 2;

        if (clampedPoint.x - halfWidth < 0) {
            clampedPoint.x = 0;
        } else if (clampedPoint.x + halfWidth > bounds.getWidth()) {
            clampedPoint.x = bounds.getWidth() - drawableWidth;
        } else {
            clampedPoint.x -= halfWidth;
        }

        if (clampedPoint.y - halfHeight < 0) {
            clampedPoint.y = 0;
        } else if (clampedPoint.y + halfHeight > bounds.getHeight()) {
            clampedPoint.y = bounds.getHeight() - drawableHeight;
        } else {
            clampedPoint.y -= halfHeight;
        }

        canvas.translate(clampedPoint.x, clampedPoint.y);
        drawable.draw(canvas);
    }

}
