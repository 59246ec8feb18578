package com.opera.max.util;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewConfiguration;

import com.opera.max.BoostApplication;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * Small static helpers the whole app shares: the time, comparisons, and questions about the
 * device, the platform and the app's own package.
 */
public final class Clock {

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    private Clock() {
    }

    /** Wall-clock time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long nowMillis() {
        return now();
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static int compare(double a, double b) {
        return Double.compare(a, b);
    }

    public static int compareInts(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compareLongs(long a, long b) {
        return Long.compare(a, b);
    }

    public static int compareTimes(long a, long b) {
        return Long.compare(a, b);
    }

    /** The largest of the values (Long.MIN_VALUE for none). */
    public static long latestOf(long... values) {
        long latest = Long.MIN_VALUE;
        for (long value : values) {
            latest = Math.max(latest, value);
        }
        return latest;
    }

    /** The largest of the values, the first one being the floor. */
    public static long clamp(long floor, long... values) {
        return Math.max(floor, latestOf(values));
    }

    public static int hashToInt(long value) {
        return (int) (value ^ (value >>> 32));
    }

    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public static boolean isFalse(Boolean value) {
        return value != null && !value;
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return isNullOrEmpty(collection);
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isBackgroundThread() {
        return !isMainThread();
    }

    /** Android 10 and later don't let an app start activities from the background. */
    public static boolean restrictsBackgroundStarts() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isBackgroundStartRestricted() {
        return restrictsBackgroundStarts();
    }

    public static boolean isActivityLaunchRestricted() {
        return restrictsBackgroundStarts();
    }

    /** Android 11 and later show no custom toast view from the background. */
    public static boolean canShowCustomToast() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /** Before notification channels an app could keep its notification at the top. */
    public static boolean canPinNotification() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /** The key store that the app's storage uses came with Android 6. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canShowOverlay() {
        return Settings.canDrawOverlays(BoostApplication.getAppContext());
    }

    /** A permission of the app: granted, or allowed through its app op (as usage access is). */
    public static boolean hasPermission(String permission) {
        Context context = BoostApplication.getAppContext();
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        String op = AppOpsManager.permissionToOp(permission);
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return op != null && appOps != null && appOps.unsafeCheckOpNoThrow(op, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isPermissionGranted(String permission) {
        return hasPermission(permission);
    }

    /** Whether the app is installed as a system app. */
    public static boolean isPrivileged() {
        ApplicationInfo info = BoostApplication.getAppContext().getApplicationInfo();
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** The user turned on background restrictions for the app. */
    public static boolean isRestricted(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am.isBackgroundRestricted();
    }

    /** The system's Data Saver holds the app's background data. */
    public static boolean isDisabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** The screen lock is on. */
    public static boolean isLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isAutoTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) != 0;
    }

    /** Whether the device shows an on-screen navigation bar; unknown gives the default. */
    public static boolean needsBottomInset(Context context, boolean defaultValue) {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            return context.getResources().getBoolean(id);
        }
        return defaultValue && !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /** Closes the notification shade, after a notification's action has run. */
    public static void touch(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public static void markTime(Context context) {
        touch(context);
    }

    public static void release(Context context) {
        touch(context);
    }

    public static String getPackageName() {
        return getDefaultPackageName();
    }

    /** Whether the package is installed. */
    public static boolean isInstalled(String packageName) {
        try {
            BoostApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the device is a tablet (its smallest width is 600 dp or more). */
    public static boolean isTablet() {
        return BoostApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The device's name as the user set it, else its model. */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }

    /** Whether a network is connected. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Whether a call is ringing or going on. */
    public static boolean isInCall(android.telephony.TelephonyManager telephony) {
        try {
            return telephony != null && telephony.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Whether the app speaks to the user through notifications, which it may post. */
    public static boolean shouldUseNotifications() {
        return androidx.core.app.NotificationManagerCompat.from(BoostApplication.getAppContext()).areNotificationsEnabled();
    }

    public static String getDefaultPackageName() {
        return BoostApplication.getAppContext().getPackageName();
    }

    /** The app's own version code (0 when unknown). */
    public static int getCurrentVersion() {
        Context context = BoostApplication.getAppContext();
        return (int) getVersionCode(context.getPackageManager(), context.getPackageName());
    }

    /** A package's version code, 0 when it isn't installed. */
    public static long getVersionCode(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return 0;
        }
    }

    /** The signing certificates of a package read with GET_SIGNATURES, as a set of strings. */
    public static Collection<String> getSignatures(PackageInfo info) {
        Collection<String> result = new HashSet<>();
        if (info != null && info.signatures != null) {
            for (Signature signature : info.signatures) {
                result.add(signature.toCharsString());
            }
        }
        return result;
    }

    public static boolean isGlobalIconEnabled(Context context, Class<?> iconActivity) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, iconActivity);
        int state = pm.getComponentEnabledSetting(component);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        try {
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setGlobalIconEnabled(Context context, Class<?> iconActivity, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, iconActivity),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
