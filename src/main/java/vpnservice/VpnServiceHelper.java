/*
 * Holds process-wide static state for the VPN service link. This state is a single
 * VpnServiceProxy, created only in remote mode when the binder is first requested, and a session
 * callback that is used when not in remote mode. In remote mode, createBinder has to run before
 * stopProxy or requestStop, because both check that the proxy exists. isServiceRunning asks
 * ActivityManager whether the VPN service class is running under this app's uid.
 */
package vpnservice;

import ipc.BoostServiceBase;

import app.boost.vpn.TurboSessionManager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;

import com.opera.max.util.Preconditions;
import com.opera.max.util.Clock;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.List;

public abstract class VpnServiceHelper extends BoostServiceBase {

    private static VpnServiceProxy proxy;

    private static TurboSessionManager.SessionCallback sessionCallback;

    public static void clearServiceState(Context context) {
        Clock.setGlobalIconEnabled(context, VpnStateManagerUtils.getServiceClass(), false);
    }

    public static IBinder createBinder(Context context) {
        if (BoostServiceBase.isRemoteMode()) {
            // The check expects the binder to be created only once. If a proxy already exists, it
            // is reused rather than replaced.
            Preconditions.check(proxy == null);
            if (proxy == null) {
                proxy = new VpnServiceProxy(context);
            }
            return proxy.getBinder();
        }
        // Outside remote mode no binder is offered, and the proxy stays null.
        return null;
    }

    public static void setListener(TurboSessionManager.SessionCallback callback) {
        sessionCallback = callback;
    }

    public static TurboSessionManager.SessionCallback getListener() {
        return sessionCallback;
    }

    public static boolean isServiceRunning(Context context) {
        boolean running = false;
        // Integer.MAX_VALUE asks for every running service rather than a capped list.
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            return false;
        }
        String canonicalName = VpnStateManagerUtils.getServiceClass().getCanonicalName();
        // Only the first service of this app with the VPN class name is considered
        for (ActivityManager.RunningServiceInfo info : runningServices) {
            if (info.service.getClassName().equals(canonicalName) && info.uid == context.getApplicationInfo().uid) {
                // A match whose restarting field is nonzero, meaning it is scheduled to restart,
                // counts as not running.
                if (info.restarting == 0) {
                    running = true;
                }
                break;
            }
        }
        return running;
    }

    public static void stopProxy() {
        if (BoostServiceBase.isRemoteMode()) {
            Preconditions.check(proxy != null);
            // The static is copied to a local, so the null test and the call use the same
            // reference.
            VpnServiceProxy vpnServiceProxy = proxy;
            if (vpnServiceProxy != null) {
                // This only tears down the local connection and its listeners; unlike requestStop,
                // nothing is sent to the remote service.
                vpnServiceProxy.stop();
            }
        }
    }

    /**
     * In remote mode a one-way stop goes to the service. Otherwise the session callback's
     * onStopRequested is called, if a callback is set.
     */
    public static void requestStop() {
        if (BoostServiceBase.isRemoteMode()) {
            Preconditions.check(proxy != null);
            VpnServiceProxy vpnServiceProxy = proxy;
            if (vpnServiceProxy != null) {
                vpnServiceProxy.sendStop();
                return;
            }
            return;
        }
        Preconditions.check(sessionCallback != null);
        TurboSessionManager.SessionCallback callback = sessionCallback;
        if (callback != null) {
            callback.onStopRequested();
        }
    }
}
