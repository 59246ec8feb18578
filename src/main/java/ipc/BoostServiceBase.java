package ipc;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.web.VpnStateManagerUtils;

/**
 * Where the VPN runs. The manifest may give the VPN service a process of its own: the screens'
 * process then reaches it through VpnServiceProxy (remote mode), and the VPN's process reaches
 * the app's state through BoostServiceConnection (new VPN mode). Without one, both run in one
 * process and call the managers directly.
 */
public abstract class BoostServiceBase {
    private static String vpnProcess;
    private static boolean read;

    private static synchronized String getVpnProcess() {
        if (!read) {
            read = true;
            Context context = BoostApplication.getAppContext();
            try {
                String process = context.getPackageManager().getServiceInfo(
                        new ComponentName(context, VpnStateManagerUtils.getServiceClass()), 0).processName;
                // An application that names no process runs in one named after its package.
                String appProcess = context.getApplicationInfo().processName;
                if (process != null && !process.equals(appProcess != null ? appProcess : context.getPackageName())) {
                    vpnProcess = process;
                }
            } catch (PackageManager.NameNotFoundException e) {
                vpnProcess = null;
            }
        }
        return vpnProcess;
    }

    /** The VPN service runs in a process apart from the screens. */
    public static boolean isRemoteMode() {
        return getVpnProcess() != null;
    }

    /** This process is the VPN service's own one. */
    public static boolean isNewVpnMode() {
        return isRemoteMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && getVpnProcess().equals(Application.getProcessName());
    }

    /** The app's boost service has been started. */
    public static boolean isRunning() {
        return BoostUIService.isStarted();
    }
}
