package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The same helpers as ActivityTransitions, under the name some screens and cards use, and a few
 * more of them.
 */
public abstract class IntentLauncher extends ActivityTransitions {

    /** Finishes without a closing animation, as when a screen hands over to the next one. */
    public static void finishActivity(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /** Toasts outlive the view that asked for them, so they take the application's context. */
    public static Context getToastContext(Context context) {
        return context.getApplicationContext();
    }

    /** The device has mobile data, and, when requireSim, a SIM ready to use it. */
    public static boolean isMobileSavingsAvailable(Context context, boolean requireSim) {
        if (!hasMobileData(context))
            return false;
        if (!requireSim)
            return true;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
