/*
 * Keeps one process-wide answer to whether battery-optimization handling is on, built from three
 * inputs: a flag copied from AdTiming.isEnabled into the canFreezeVpn setting, a user choice kept
 * in the seenVpnFreeze setting, and the platform query made by isRestricted. register subscribes
 * to client configuration changes and to the power-save whitelist broadcast, then takes a first
 * snapshot of the combined value. Each later change to an input reaches refreshIgnoring, which
 * compares the new combined value with that snapshot. Registered WhitelistListener tasks fire only
 * when the value flips, and only between register and unregister.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import app.resources.ResourceIds;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.TimerRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryOptimizationManager {
    public interface WhitelistListener {
        void onChanged();
    }

    /**
     * Created lazily by getInstance under the class lock and never replaced.
     */
    private static BatteryOptimizationManager instance = null;

    /**
     * Holds one WhitelistListenerTask for each added listener; fireAll runs them when
     * refreshIgnoring sees the combined value flip.
     */
    private final TimerRegistry notifier = new TimerRegistry();

    private final String packageName;
    private final PowerManager powerManager;
    /**
     * Mirrors AdTiming.isEnabled and the persisted canFreezeVpn setting. It is atomic so that
     * updateFromSettings can use compareAndSet and act only on a real change.
     */
    private final AtomicBoolean ignoreBatteryOptimizations = new AtomicBoolean();
    /**
     * Mirrors the persisted seenVpnFreeze setting; it is changed by setEnabledByUser and reloaded
     * in register.
     */
    private final AtomicBoolean enabledByUser = new AtomicBoolean();
    private boolean started;
    /**
     * Last combined value recorded by register or refreshIgnoring; it is the baseline that decides
     * whether listeners are told.
     */
    private boolean ignoring;
    private final ClientConfiguration.ConfigListener changeListener = new PowerSaveCallback(this);
    private final BroadcastReceiver whitelistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for this one action only, yet the intent and its action
            // are still checked before any work is done.
            if (intent != null && StringUtils.equals(intent.getAction(), "android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
                BatteryOptimizationManager.this.refreshIgnoring();
            }
        }
    };

    private BatteryOptimizationManager() {
        // The constructor loads both stored settings, so isIgnoringBatteryOptimizations already
        // returns stored values before register runs.
        Context context = BoostApplication.getAppContext();
        this.packageName = context.getPackageName();
        this.powerManager = (PowerManager) context.getSystemService("power");
        this.ignoreBatteryOptimizations.set(SettingsFacade.getSettings().canFreezeVpn.getValue());
        this.enabledByUser.set(SettingsFacade.getSettings().seenVpnFreeze.getValue());
    }

    /**
     * Static entry point used by PowerSaveCallback when the client configuration changes.
     */
    public static void syncWithSettings(BatteryOptimizationManager manager) {
        manager.updateFromSettings();
    }

    /**
     * Static entry point used by PowerWhitelistTask after it is posted to the main thread.
     */
    public static void onWhitelistChanged(BatteryOptimizationManager manager) {
        manager.refreshIgnoring();
    }

    public static synchronized BatteryOptimizationManager getInstance() {
        if (instance == null) {
            instance = new BatteryOptimizationManager();
        }
        return instance;
    }

    /**
     * Returns the platform's report of whether this package is ignoring battery optimizations. A
     * disabled POWER_WHITELIST_SUPPORTED flag, a missing PowerManager or any Throwable from the
     * query all yield true. A true result makes both isIgnoringBatteryOptimizations and
     * shouldPrompt false.
     */
    private boolean isRestricted() {
        if (FeatureFlags.POWER_WHITELIST_SUPPORTED && this.powerManager != null) {
            try {
                return BatteryOptimizationUtils.isIgnoringBatteryOptimizations(this.powerManager, this.packageName);
            } catch (Throwable th) {
                return true;
            }
        }
        return true;
    }

    private void updateFromSettings() {
        boolean enabled = AdTiming.isEnabled();
        // compareAndSet(!enabled, enabled) succeeds only when the stored value differs from the
        // new one. For example, stored false with enabled true swaps to true, persists it and
        // refreshes. Stored true with enabled true does nothing.
        if (this.ignoreBatteryOptimizations.compareAndSet(!enabled, enabled)) {
            SettingsFacade.getSettings().canFreezeVpn.setValue(enabled);
            refreshIgnoring();
        }
    }

    private void refreshIgnoring() {
        // Before register or after unregister, changes are neither compared nor announced;
        // register rebuilds the baseline.
        if (this.started) {
            boolean nowIgnoring = isIgnoringBatteryOptimizations();
            if (nowIgnoring != this.ignoring) {
                this.ignoring = nowIgnoring;
                this.notifier.fireAll();
            }
        }
    }

    public void addListener(WhitelistListener listener) {
        this.notifier.add(new WhitelistListenerTask(listener));
    }

    boolean shouldPrompt() {
        // True only when the user choice is off and isRestricted reports false.
        return !this.enabledByUser.get() && !isRestricted();
    }

    public boolean isIgnoringBatteryOptimizations() {
        // All three must hold: the settings flag is on, the user choice is on, and isRestricted is
        // false.
        return this.ignoreBatteryOptimizations.get() && this.enabledByUser.get() && !isRestricted();
    }

    public void removeListener(WhitelistListener listener) {
        this.notifier.removeByOwner(listener);
    }

    public void requestIgnoreBatteryOptimizations(Context context) {
        // Does nothing, and shows no toast, unless the feature flag is on and the combined value
        // is true.
        if (FeatureFlags.POWER_WHITELIST_SUPPORTED && isIgnoringBatteryOptimizations()) {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + this.packageName));
            // If no activity resolves the intent, or startActivity throws, control falls through
            // to the failure toast.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                    return;
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            Toast.makeText(ActivityUtils.createThemedContext(context), context.getString(ResourceIds.batteryOptimizationRequestFailed), Toast.LENGTH_SHORT).show();
        }
    }

    boolean setEnabledByUser(boolean enabled) {
        // Returns false without persisting or refreshing when the stored choice already equals
        // enabled.
        if (!this.enabledByUser.compareAndSet(!enabled, enabled)) {
            return false;
        }
        SettingsFacade.getSettings().seenVpnFreeze.setValue(enabled);
        // On the main thread the refresh runs at once. On any other thread it is posted to the
        // MainThread handler through PowerWhitelistTask, so refreshIgnoring and the listener
        // callbacks run on the main thread either way.
        if (Clock.isMainThread()) {
            refreshIgnoring();
            return true;
        }
        MainThread.getInstance().getHandler().post(new PowerWhitelistTask(this));
        return true;
    }

    public void register() {
        // Guards against subscribing twice. The inputs are re-read below because they may have
        // changed while stopped, and the baseline is then set without notifying anyone.
        if (!this.started) {
            this.started = true;
            ClientConfiguration.getInstance().addListener(this.changeListener);
            BitUtils.registerReceiver(BoostApplication.getAppContext(), this.whitelistReceiver, new IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED"));
            boolean adsEnabled = AdTiming.isEnabled();
            this.ignoreBatteryOptimizations.set(adsEnabled);
            SettingsFacade.getSettings().canFreezeVpn.setValue(adsEnabled);
            this.enabledByUser.set(SettingsFacade.getSettings().seenVpnFreeze.getValue());
            this.ignoring = isIgnoringBatteryOptimizations();
        }
    }

    public void unregister() {
        // Only a receiver that was actually registered is unregistered; Context.unregisterReceiver
        // throws IllegalArgumentException for one that was not.
        if (this.started) {
            this.started = false;
            BoostApplication.getAppContext().unregisterReceiver(this.whitelistReceiver);
            ClientConfiguration.getInstance().removeListener(this.changeListener);
        }
    }

    /**
     * Wraps a WhitelistListener as a ListenerTask so the registry can run it and find it again by
     * its listener.
     */
    private static class WhitelistListenerTask extends ListenerTask {
        WhitelistListenerTask(WhitelistListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((WhitelistListener) getListener()).onChanged();
        }
    }
}
