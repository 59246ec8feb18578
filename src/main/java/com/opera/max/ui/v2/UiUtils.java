package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;

import app.boost.vpn.TurboSessionManager;
import app.ui.ActivityUtils;

/**
 * The helpers of ActivityTransitions under the name the result, wifi and lounge screens use, with
 * the state checks these screens make.
 */
public abstract class UiUtils extends ActivityTransitions {

    public static void startActivity(Context context, Intent intent) {
        ActivityUtils.startActivitySafely(context, intent);
    }

    public static void applyOpenTransition(Activity activity) {
        ActivityUtils.overrideEnterTransition(activity);
    }

    public static void applyCloseTransition(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    /** Called from finish(): plays the closing transition. */
    public static void onActivityFinish(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    /** Called from finish(): plays the closing transition. */
    public static void finishWithTransition(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    public static void applyThemeColors(Activity activity, int primaryColor, int primaryColorDark) {
        setStatusBarColors(activity, primaryColor, primaryColorDark);
    }

    public static void setActivityColors(Activity activity, int backgroundColor, int statusBarColor) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        activity.getWindow().setStatusBarColor(statusBarColor);
    }

    /** Sets the status bar colour; the system UI visibility flags are replaced by flags. */
    public static void setStatusBarColor(Activity activity, int flags, int color) {
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        activity.getWindow().setStatusBarColor(color);
    }

    public static boolean isSavingsEnabled(Context context, boolean mobile) {
        return mobile ? SettingsFacade.isMobileSavingsOn() : SettingsFacade.isWifiSavingsOn();
    }

    /** Savings are set on for the network and no other VPN stands in their way. */
    public static boolean isSavingsOn(Context context, boolean mobile) {
        return isNetworkActive(context, mobile);
    }

    public static boolean isPrivacyEnabled(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        return settings.stealthModeMobileEnabled.getValue() || settings.stealthModeWifiEnabled.getValue();
    }

    /** No activity of the app's process is in the foreground. */
    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isBoostEligible() {
        return TurboSessionManager.isBoostEnabled();
    }
}
