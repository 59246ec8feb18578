/*
 * Asks the server whether the installed version must be updated and, if so, turns off mobile and
 * Wi-Fi savings. Settings, VPN status and network changes each schedule checkForUpdate after 100
 * ms while connected. An UpdateCheckTask runs the request off the main thread, and its result
 * reschedules: one day after success, ten minutes after any other response. A 299 reply sets a
 * process-wide flag and detaches every listener, ending all further checks.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerConnection;

public class ForceUpdateManager implements VpnStateManager.VpnStatusListener, AppSettings.SettingsListener, ConnectivityMonitor.NetworkListener {
    private static final long ONE_DAY = 86400000;
    private static final long TRIGGER_DELAY = 100;
    /**
     * Static, so it holds for the whole process rather than one instance; nothing here resets it.
     */
    private static boolean forceUpdateRequired;
    private ConnectivityMonitor connectivityMonitor;
    private long lastCheckTime;
    private Handler handler;
    private final String versionName;
    private AppSettings settingsManager;
    private UpdateCheckTask updateTask;
    private VpnStateManager vpnStateManager;
    private Runnable checkRunnable;

    private class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voidArr) {
            // Stays 1 if the request throws, which falls through to the ten-minute retry.
            int responseCode = 1;
            try {
                responseCode = ServerConnection.create("/clientupdate/" + ForceUpdateManager.this.versionName).execute().getResponse().getCode();
            } catch (Exception e) {
            }
            return Integer.valueOf(responseCode);
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Cleared first so checkForUpdate can start a new task.
            ForceUpdateManager.this.updateTask = null;
            switch (responseCode.intValue()) {
                case 200:
                    ForceUpdateManager.this.lastCheckTime = SystemClock.elapsedRealtime();
                    ForceUpdateManager.this.scheduleCheck(86400000);
                    return;
                case 299:
                    // This version has to be updated
                    ForceUpdateManager.this.applyForceUpdate();
                    return;
                default:
                    // Any other code, the failure case included, retries in ten minutes, subject
                    // to scheduleCheck's daily gate.
                    ForceUpdateManager.this.scheduleCheck(600000);
                    return;
            }
        }
    }

    public ForceUpdateManager(Context context) {
        this.lastCheckTime = 0;
        this.handler = new Handler();
        this.updateTask = null;
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                ForceUpdateManager.this.checkForUpdate();
            }
        };
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("MAX-ForceUpdateManager", e);
            // With this fallback no listeners are registered, so no check is ever scheduled.
            versionName = "0.1.0";
        }
        this.versionName = versionName;
        if (!this.versionName.equals("0.1.0")) {
            this.vpnStateManager = VpnStateManager.getInstance(context);
            this.settingsManager = AppSettings.getInstance(context);
            this.connectivityMonitor = ConnectivityMonitor.getInstance(context);
            this.vpnStateManager.addStatusListener(this);
            this.settingsManager.addListener(this);
            this.connectivityMonitor.addListener(this);
        }
    }

    /**
     * Removes the queued check, cancels a running task and detaches all three listeners;
     * afterwards nothing schedules a check again.
     */
    public void cancelPending() {
        this.handler.removeCallbacks(this.checkRunnable);
        if (this.updateTask != null) {
            this.updateTask.cancel(true);
            this.updateTask = null;
        }
        if (this.connectivityMonitor != null) {
            this.connectivityMonitor.removeListener(this);
            this.connectivityMonitor = null;
        }
        if (this.settingsManager != null) {
            this.settingsManager.removeListener(this);
            this.settingsManager = null;
        }
        if (this.vpnStateManager != null) {
            this.vpnStateManager.removeStatusListener(this);
            this.vpnStateManager = null;
        }
    }

    public static boolean isForceUpdateRequired() {
        return forceUpdateRequired;
    }

    /**
     * Skips when a task is already running or no network is connected; only a later trigger
     * reschedules a skipped check.
     */
    private void checkForUpdate() {
        if (this.updateTask == null && isNetworkConnected()) {
            this.updateTask = new UpdateCheckTask();
            this.updateTask.execute(new Void[0]);
        }
    }

    private void applyForceUpdate() {
        forceUpdateRequired = true;
        SettingsFacade.setMobileSavings(false);
        SettingsFacade.setWifiSavings(false);
        cancelPending();
    }

    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = this.connectivityMonitor.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // After a successful check, only the daily reschedule runs until a day has passed
    private void scheduleCheck(long delay) {
        // e.g. after a success at time T, a network change two hours later asks for 100 ms and is
        // dropped; the daily reschedule is always accepted, and once a day has passed, triggers
        // and retries go through again.
        if (this.lastCheckTime <= 0 || delay == ONE_DAY || SystemClock.elapsedRealtime() - this.lastCheckTime >= ONE_DAY) {
            // Replaces any queued check, so bursts of triggers collapse into one.
            this.handler.removeCallbacks(this.checkRunnable);
            this.handler.postDelayed(this.checkRunnable, delay);
        }
    }

    @Override
    public void onSettingChanged(AppSettings.SettingKey key, boolean newValue) {
        if (isNetworkConnected()) {
            scheduleCheck(TRIGGER_DELAY);
        }
    }

    @Override
    public void onStringChanged(String key) {
    }

    @Override
    public void onStatusChanged() {
        if (isNetworkConnected()) {
            scheduleCheck(TRIGGER_DELAY);
        }
    }

    @Override
    public void onQualityChanged(AppSettings.QualityKey qualityKey, int newValue) {
    }

    @Override
    public void onNetworkChanged(NetworkInfo newActiveNetworkInfo) {
        if (isNetworkConnected()) {
            scheduleCheck(TRIGGER_DELAY);
        }
    }
}
