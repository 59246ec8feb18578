package com.opera.max;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import vpnservice.VpnServiceHelper;

/**
 * The app's long-running service. Started, it keeps the app's managers alive and shows the savings
 * notification (SavingsMasterNotification); asked to boost, it turns the VPN on when the app may
 * run it. A VPN running in a process of its own binds it to reach the app's state
 * (VpnServiceHelper).
 */
public class BoostUIService extends Service {
    private static final String EXTRA_BOOST = "com.opera.max.boost";
    private static boolean started;

    public static void start(Context context) {
        context.startService(new Intent(context, BoostUIService.class));
    }

    public static void startBoostIfAllowed(Context context) {
        context.startService(new Intent(context, BoostUIService.class).putExtra(EXTRA_BOOST, true));
    }

    /** The app is set up and has the VPN's native library. */
    public static boolean canBoostRun() {
        return BoostApplication.isReady();
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * The VPN goes on when it can run, the user has not switched it off, and the system's VPN
     * permission is granted: asking for it needs a screen.
     */
    private static boolean isBoostAllowed(Context context) {
        return canBoostRun() && !SettingsFacade.isDisconnectedByUser(context)
                && !VpnStateManagerUtils.needsPreparation(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        started = true;
        SavingsMasterNotification.getInstance(this).onServiceStart(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_BOOST, false) && isBoostAllowed(this)) {
            VpnStateManager.startVpn();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return VpnServiceHelper.createBinder(this);
    }

    @Override
    public void onDestroy() {
        SavingsMasterNotification.getInstance(this).onServiceStop(this);
        started = false;
        super.onDestroy();
    }

    /** Starts the service, and the VPN if it may, when the device has booted. */
    public static class StartAtBootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    && SettingsFacade.isAutoStartEnabled(context)) {
                startBoostIfAllowed(context);
            }
        }
    }

    public static class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, BoostUIService.class));
        }
    }
}
