package com.opera.max.web;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.opera.max.BoostApplication;
import com.opera.max.ads.AdManager;
import com.opera.max.util.OverlayPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the plan tier the user is on (Basic until a plan is applied) and tells the listeners when
 * it changes. The tier is kept in preferences, so it survives a restart.
 */
public class PlanManager {
    private static final String PREFS = "com.opera.max.plan";
    private static final String KEY_TIER = "tier";
    private static final String KEY_BASE_TIER = "base_tier";

    private static PlanManager instance;

    public interface PlanListener {
        void onPlanChanged();
    }

    public interface OverlayListener {
        void onOverlayChanged();
    }

    public interface OpsListener {
        void onOpsChanged();
    }

    public enum PlanTier {
        Basic, Freemium, Premium, PremiumPlus;

        public boolean isNone() {
            return this == Basic;
        }

        public boolean isDefault() {
            return this == Basic;
        }

        public boolean isBasicTier() {
            return this == Basic;
        }

        public boolean isFreemiumTier() {
            return this == Freemium;
        }

        public boolean isPremiumTier() {
            return this == Premium;
        }

        public boolean isPremiumPlusTier() {
            return this == PremiumPlus;
        }

        public boolean isPremiumOrAboveTier() {
            return this == Premium || this == PremiumPlus;
        }

        public boolean isPaid() {
            return isPremiumOrAboveTier();
        }

        /** The tier that comes with the VPN locations. */
        public boolean usesVpn() {
            return this == PremiumPlus;
        }
    }

    private final SharedPreferences prefs;
    private final List<PlanListener> listeners = new ArrayList<>();
    private final List<OverlayListener> settingListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Told by the system, on a binder thread, when the app's draw-over-apps op changes. */
    private final AppOpsManager.OnOpChangedListener overlayWatcher = (op, packageName) -> handler.post(this::notifySettingListeners);
    private PlanTier tier;

    public static synchronized PlanManager getInstance() {
        if (instance == null) instance = new PlanManager(BoostApplication.getAppContext());
        return instance;
    }

    private PlanManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        tier = readTier(KEY_TIER);
    }

    private PlanTier readTier(String key) {
        try {
            return PlanTier.valueOf(prefs.getString(key, PlanTier.Basic.name()));
        } catch (IllegalArgumentException e) {
            return PlanTier.Basic;
        }
    }

    public synchronized void addPlanListener(PlanListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removePlanListener(PlanListener listener) {
        listeners.remove(listener);
    }

    public void addListener(PlanListener listener) {
        addPlanListener(listener);
    }

    public void removeListener(PlanListener listener) {
        removePlanListener(listener);
    }

    public PlanTier getCurrentPlan() {
        return tier;
    }

    public PlanTier getPlanTier() {
        return tier;
    }

    /** The free tier the user chose: the one reapplyPlan returns to once a paid plan ends. */
    public PlanTier getSelectedPlan() {
        return readTier(KEY_BASE_TIER);
    }

    /** Records the free tier to go to once the paid plan ends, leaving the current tier as it is. */
    public void setPendingPlan(PlanTier newTier) {
        prefs.edit().putString(KEY_BASE_TIER, newTier.name()).apply();
        notifyListeners();
    }

    /** Freemium shows its screen over other apps, which needs the draw-over-apps permission. */
    public static boolean needsSetting() {
        return !OverlayPermission.canDrawOverlays(BoostApplication.getAppContext());
    }

    /** Opens the system's draw-over-apps setting of the app; false when it could not be opened. */
    public static boolean openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Listeners hear, on the main thread, when the draw-over-apps permission may have changed. */
    public synchronized void addSettingListener(OverlayListener listener) {
        if (settingListeners.isEmpty()) {
            Context context = BoostApplication.getAppContext();
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (ops != null) ops.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context.getPackageName(), overlayWatcher);
        }
        if (!settingListeners.contains(listener)) settingListeners.add(listener);
    }

    public synchronized void removeSettingListener(OverlayListener listener) {
        if (settingListeners.remove(listener) && settingListeners.isEmpty()) {
            AppOpsManager ops = (AppOpsManager) BoostApplication.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
            if (ops != null) ops.stopWatchingMode(overlayWatcher);
        }
    }

    private void notifySettingListeners() {
        List<OverlayListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(settingListeners);
        }
        for (OverlayListener listener : copy) listener.onOverlayChanged();
    }

    /** Sets the tier; a free tier (Basic or Freemium) is also the one reapplyPlan returns to. */
    public void setPlan(PlanTier newTier) {
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_TIER, newTier.name());
        if (!newTier.isPremiumOrAboveTier()) editor.putString(KEY_BASE_TIER, newTier.name());
        editor.apply();
        if (newTier != tier) {
            tier = newTier;
            notifyListeners();
        }
    }

    public void applyPlan(PlanTier newTier) {
        setPlan(newTier);
    }

    /** Drops a paid tier: the plan goes back to the free tier last chosen. */
    public void reapplyPlan() {
        setPlan(readTier(KEY_BASE_TIER));
    }

    private void notifyListeners() {
        List<PlanListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (PlanListener listener : copy) listener.onPlanChanged();
    }

    public boolean isBasic() {
        return tier.isBasicTier();
    }

    public boolean isFreemium() {
        return tier.isFreemiumTier();
    }

    public boolean isFreemiumActive() {
        return isFreemium();
    }

    public boolean isPremium() {
        return tier.isPremiumTier();
    }

    public boolean isPremiumPlus() {
        return tier.isPremiumPlusTier();
    }

    public boolean isPremiumOrAbove() {
        return tier.isPremiumOrAboveTier();
    }

    public boolean hasPremium() {
        return isPremiumOrAbove();
    }

    public boolean isPremiumOrFreemium() {
        return !tier.isBasicTier();
    }

    public boolean isBasicOrFreemium() {
        return !tier.isPremiumOrAboveTier();
    }

    /** Whether a plan change is being applied: changes apply at once here, so never. */
    public boolean isBusy() {
        return false;
    }

    /** Ads are for the free tiers only. */
    public boolean canShowAd(AdManager.AdSource source) {
        return !isPremiumOrAbove();
    }
}
