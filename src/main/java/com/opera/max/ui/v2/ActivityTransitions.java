/*
 * Thin static wrappers in which several names forward to the same ActivityUtils call. launch,
 * startWithTransition and startActivityAnimated all start an activity with the enter transition.
 * animateClose, applyExitTransition, finishToHome and finishToParent only apply the exit
 * transition and do not finish anything. The remaining checks read BoostManager flags, the package
 * manager or UiUtils helpers.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.BoostManager;

import app.ui.ActivityUtils;

/**
 * The screens' helpers for starting and closing activities with their transitions, and for the
 * checks that decide which screens a button may open. The rest comes from UiUtils.
 */
public abstract class ActivityTransitions extends UiUtils {

    public static Activity findActivity(Context context) {
        return ActivityUtils.getActivity(context);
    }

    public static void launch(Context context, Intent intent) {
        ActivityUtils.startActivityWithEnterTransition(context, intent);
    }

    public static void startWithTransition(Context context, Intent intent) {
        ActivityUtils.startActivityWithEnterTransition(context, intent);
    }

    public static void startActivityAnimated(Context context, Intent intent) {
        ActivityUtils.startActivityWithEnterTransition(context, intent);
    }

    public static void animateOpen(Activity activity) {
        ActivityUtils.overrideEnterTransition(activity);
    }

    public static void applyEnterTransition(Activity activity) {
        ActivityUtils.overrideEnterTransition(activity);
    }

    public static void animateClose(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    public static void applyExitTransition(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    public static void finishToHome(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    public static void finishToParent(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    /** The view fades in from transparent once laid out. */
    public static void prepareEnterAnimation(View view) {
        if (view != null) {
            view.setAlpha(0f);
            // ViewPropertyAnimator starts by itself on the next frame, so no start call is needed;
            // the view goes from alpha 0 to 1 over 300 ms.
            view.animate().alpha(1f).setDuration(300L);
        }
    }

    public static void setStatusBarColors(Activity activity, int primaryColor, int primaryColorDark) {
        // The arguments come as primary then dark, but the dark colour goes to the status bar and
        // the primary one to the navigation bar.
        activity.getWindow().setStatusBarColor(primaryColorDark);
        activity.getWindow().setNavigationBarColor(primaryColor);
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static boolean shouldShowCountDown(View countDownView) {
        // The countdown shows only while its view is visible, and a null view counts as hidden.
        return isVisible(countDownView);
    }

    /** The icon drawn as a bitmap; tileMode 1 repeats it over the whole view. */
    public static Drawable createBackground(Drawable icon, int tileMode, Resources res) {
        // The bitmap is sized to the drawable's own dimensions as ActivityUtils reports them. When
        // no bitmap comes back, the original icon is returned without tiling.
        Bitmap bitmap = ActivityUtils.drawableToBitmap(res, icon,
                ActivityUtils.getDrawableWidth(icon), ActivityUtils.getDrawableHeight(icon));
        if (bitmap == null)
            return icon;
        BitmapDrawable background = new BitmapDrawable(res, bitmap);
        // Any other tileMode keeps the BitmapDrawable default, which draws the bitmap once,
        // stretched to the bounds.
        if (tileMode == 1)
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return background;
    }

    public static boolean hasMobileData(Context context) {
        // FEATURE_TELEPHONY reports radio hardware, not whether a SIM card or data plan is
        // present.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static DataMode getDataMode() {
        return getTimelineMode();
    }

    public static boolean isBoostAvailable(Context context) {
        return shouldShowBoostCard(context);
    }

    public static boolean isVipSupported(Context context) {
        // The answer comes from BoostManager's VIP flag alone, whatever the context.
        return !BoostManager.isVipModeDisabled();
    }

    public static boolean isVipEnabled(Context context) {
        // This gives the same answer as isVipSupported; no separate on/off setting is read.
        return isVipSupported(context);
    }

    /** OEM branded builds run no promotions. */
    public static boolean isPromotionEnabled() {
        return !BoostManager.getInstance().isOemBrandingEnabled();
    }

    public static boolean isReportSupported(Context context) {
        return !BoostManager.isPrivacyDisabled();
    }
}
