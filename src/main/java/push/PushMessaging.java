package push;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.opera.max.BoostApplication;
import com.opera.max.fcm.impl.FcmService;

/**
 * Push messages reach the app through its FCM service, which needs Google Play services.
 */
public final class PushMessaging {

    public static boolean isSupported() {
        Context context = BoostApplication.getAppContext();
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** Turns the FCM service on or off, so messages are received only while push is enabled. */
    public static void setEnabled(boolean enabled) {
        Context context = BoostApplication.getAppContext();
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, FcmService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
