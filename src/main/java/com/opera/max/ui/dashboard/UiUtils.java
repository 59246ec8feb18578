/*
 * Collects Android UI helpers: turning drawables into bitmaps, passing show, hide and remove
 * events down a view tree, building text with an app's name and icon inline, showing toasts with a
 * fallback to the platform toast, and answering status questions about networks, savings modes,
 * keyboard, lock screen, premium and help by asking app singletons and system services. The only
 * shared state is the cached mobile network check kept in the two static fields at the end.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.opera.max.BoostApplication;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.Logger;
import com.opera.max.util.TextUtil.TintedImageSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BuildFlags;
import com.opera.max.web.CardDismissStore;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import com.opera.max.ui.v2.cards.CardLifecycle;
import app.ui.ActivityUtils;
import common.PlatformFlags;
import app.ui.StringUtils;
import app.ui.UrlLauncher;
import com.opera.max.util.ClientConfiguration;
import res.BoolRes;
import app.resources.ColorRes;
import res.LayoutIds;
import res.ViewIds;
import rules.RulesManager;
import app.ui.listeners.ActionableToastManager;

import java.util.List;

/**
 * Provides utility functions to be used by UI components.
 */

public abstract class UiUtils extends ActivityUtils {
    /**
     * Holds one activity so it can be closed later through NoDisplayActivity.close; finishActivity
     * does nothing before setActivity or after clearActivity.
     */
    public static class ActivityHolder {
        private Activity activity;

        public void finishActivity() {
            if (activity != null) {
                NoDisplayActivity.close(activity);
            }
        }

        public void clearActivity() {
            this.setActivity(null);
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Used as the window insets listener by installInsetsListener: the view's top padding becomes
     * the system window top inset, and the insets are passed on unchanged.
     */
    public static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        return setTopPadding(view, insets);
    }

    /**
     * Null stays null and a BitmapDrawable yields its own bitmap; any other drawable is drawn into
     * a square bitmap of the system app icon size, and if it has no constant state that bitmap is
     * returned blank.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable == null)
            return null;
        else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int sizePx = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bmp = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Drawable.ConstantState state = drawable.getConstantState();
        if (state != null) {
            // Drawing a fresh drawable from the constant state leaves the caller's drawable bounds
            // untouched.
            Drawable d = state.newDrawable(context.getResources());

            d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            d.draw(canvas);
        }
        return bmp;
    }

    // Checked once; the result is cached for the process lifetime
    public static boolean isNetworkConnected(Context context) {
        // The result is true when getNetworkInfo returns an object for TYPE_MOBILE; the info's
        // connection state is not read.
        if (!networkChecked) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            networkConnected = null != info;
            networkChecked = true;
        }
        return networkConnected;
    }

    public static void removeActivityTransition(Activity activity) {
        // Zero for both animation resources means the pending activity transition runs without
        // animation, so it is called right after starting or finishing an activity.
        activity.overridePendingTransition(0, 0);
    }

    private static WindowInsets setTopPadding(View view, WindowInsets insets) {
        view.setPadding(view.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                view.getPaddingRight(), view.getPaddingBottom());
        return insets;
    }

    /**
     * Adds "≈" only when the text is non-empty, the app id is in CardDismissStore, and the app is
     * unknown or lacks exact stats; for example "5 min" becomes "≈5 min".
     */
    public static String withApproxPrefix(int appId, String timeStr) {
        if (!StringUtils.isEmpty(timeStr)) {
            if (CardDismissStore.getInstance().contains(appId)) {
                AppManager.AppInfo info = AppManager.getInstance(BoostApplication.getAppContext()).getAppByUid(appId);
                if (info == null || !info.hasExactStats()) {
                    return "\u2248" + timeStr;
                }
            }
        }
        return timeStr;
    }

    /**
     * Mobile mode always allows the card; any other mode allows it when no mobile network info
     * exists or VPN is not set to direct on Wi-Fi.
     */
    public static boolean canShowTimelineCard(Context context, DataMode mode) {
        switch (mode) {
            case Mobile:
                return true;
        }

        return !isNetworkConnected(context) || !SettingsFacade.isVpnDirectOnWifi(context);
    }


    /**
     * A CardHost maps SHOW, HIDE and REMOVE to onResume, onPause and onDestroy; a
     * VisibilityListener gets the action itself; any other ViewGroup passes it to each child in
     * turn. Descent stops at a view matching either of the first two types, so its children are
     * not visited here.
     */
    public static void dispatchLifecycle(View view, VisibilityListener.Action action) {
        if (view instanceof CardHost) {
            CardLifecycle listener = (CardHost) view;

            if (action == VisibilityListener.Action.SHOW) {
                listener.onResume();
            } else if (action == VisibilityListener.Action.HIDE) {
                listener.onPause();
            } else if (action == VisibilityListener.Action.REMOVE) {
                listener.onDestroy();
            }
        }
        else if (view instanceof VisibilityListener) {
            ((VisibilityListener) view).onAction(action);
        } else if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;

            for (int i = 0; i < container.getChildCount(); ++i) {
                View child = container.getChildAt(i);
                UiUtils.dispatchLifecycle(child, action);
            }
        }
    }

    /**
     * Returns -1, 0 or 1: ALIGN_NORMAL gives 1 under RTL and -1 otherwise, ALIGN_OPPOSITE the
     * reverse, and ALIGN_CENTER 0. Any other constant is matched by name, with "ALIGN_RIGHT"
     * giving -1 and everything else 1.
     */
    public static int getTextDirection(int layoutDirection, Layout.Alignment alignment) {
        switch (alignment) {
            case ALIGN_NORMAL:
                return layoutDirection == View.LAYOUT_DIRECTION_RTL ? 1 : -1;
            case ALIGN_OPPOSITE:
                return layoutDirection == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
            case ALIGN_CENTER:
                return 0;
        }

        if ("ALIGN_RIGHT".equals(alignment.toString())) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Acts only when the requested spacing exceeds the current line height. For example, with 40
     * px requested, a line height of 30 and a font line spacing of 28, the extra spacing added is
     * 12 with a multiplier of 1.
     */
    public static void setExtraLineSpacing(TextView text, int extraLineSpacingPixels) {
        if (extraLineSpacingPixels > 0) {
            int lineSpacingRemainPixels =
                    (extraLineSpacingPixels - text.getLineHeight());
            if (lineSpacingRemainPixels > 0) {
                text.setLineSpacing(extraLineSpacingPixels - text.getPaint().getFontMetricsInt(
                        null), 1);
            }
        }
    }

    public static void installInsetsListener(View view) {
        view.setOnApplyWindowInsetsListener(UiUtils::applyWindowInsets);
    }

    /**
     * Skipped when the platform restricts toast views and the toast has no custom view; otherwise
     * the gravity changes and the current offsets are kept.
     */
    public static void setToastGravity(Toast toast, int gravity) {
        if (!PlatformFlags.restrictsToastViews || toast.getView() != null) {
            toast.setGravity(gravity, toast.getXOffset(), toast.getYOffset());
        }
    }

    /**
     * When the OEM UDS flag is ready, AppSettings.peekInstance is used without a null check, so
     * AppSettings must already exist by then.
     */
    public static DataMode getTimelineMode() {
        if (FeatureFlags.getInstance().isOemUdsReady()) {
            AppSettings settings = AppSettings.peekInstance();
            return settings.stealthModeMobileEnabled.getValue() ? DataMode.Both : DataMode.Wifi;
        }
        return DataMode.Both;
    }

    /**
     * Each number is formatted on its own and then joined, so 3 and 10 give "3/10".
     */
    public static String formatFraction(int numerator, int denominator) {
        return StringUtils.join("/",
                StringUtils.formatNumber(numerator),
                StringUtils.formatNumber(denominator));
    }

    /**
     * Uses the appNameHighlight color and no vertical icon adjustment.
     */
    public static SpannableStringBuilder buildColoredSpannable(
            Context context, AppManager.AppInfo appInfo, CharSequence template,
            int index, int length, int iconPx) {
        return buildSpannable(context, appInfo, template,
                index, length, iconPx, 0,
                new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.appNameHighlight)));
    }

    /**
     * Replaces the range [index, index+length) of the template with the app label. Bad arguments
     * return an unchanged copy. With an icon, for example template "Boost %s now", index 6, length
     * 2 and label "Maps" give "Boost ␣␣Maps now", with the style over 8..12 and the icon over
     * 6..7.
     */
    public static SpannableStringBuilder buildSpannable(
            Context context, AppManager.AppInfo appInfo, CharSequence template,
            int index, int length, int iconPx, int iconVAdjust, CharacterStyle style) {
        if (appInfo == null || template == null || index < 0 || length < 0 ||
                index + length > template.length()) {
            return new SpannableStringBuilder(template);
        }

        SpannableStringBuilder ret = new SpannableStringBuilder(template);

        if (iconPx > 0) {
            // Two no-break spaces leave room for the app icon span
            String name = "\u00a0\u00a0" + appInfo.getLabel();
            ret.replace(index, index + length, name);
            if (style != null) {
                ret.setSpan(style, index + 2, index + name.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A one-entry icon cache is opened and released around a single lookup; the icon is
            // copied through its constant state so setting bounds leaves the cached one alone, and
            // without a constant state only the text is inserted.
            AppIconCache cache = new AppIconCache(context, 1);
            Drawable icon = cache.getIcon(appInfo.getId());
            Drawable.ConstantState state = icon.getConstantState();
            if (state != null) {
                icon = state.newDrawable(context.getResources());
            } else {
                icon = null;
            }
            cache.release();

            if (icon != null) {
                icon.setBounds(new Rect(0, 0, iconPx, iconPx));
                ret.setSpan(new TintedImageSpan(context, icon, iconVAdjust), index, index + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            String name = appInfo.getLabel();
            ret.replace(index, index + length, name);
            if (style != null) {
                ret.setSpan(style, index, index + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return ret;
    }

    /**
     * Assumes an action bar exists after setSupportActionBar; setupOptionalToolbar below checks
     * for null instead.
     */
    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static void setupOptionalToolbar(AppCompatActivity activity, Toolbar toolbar, boolean enable) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null && enable) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Looks up the debug activity by class name at run time; any failure, such as the class being
     * absent from the build, is swallowed and nothing opens.
     */
    public static void launchBoostDebug(Context context) {
        try {
            Class debugActivityClass = Class.forName(
                    "com.opera.max.ui.v2.debug.BoostDebugActivity");
            Intent intent = new Intent(context, debugActivityClass);
            startActivityWithExitTransition(context, intent);
        } catch (Exception e) {

        }
    }

    @SuppressLint("InflateParams")
    public static void showCustomToast(Context context,
                                       CharSequence message,
                                       TextView.BufferType messageBufferType,
                                       int lineSpacingPixels,
                                       CharSequence altMessage, int duration) {
        // The custom view is used only when custom toasts are allowed and either toast views are
        // unrestricted or Clock allows a custom toast; the buffer type and line spacing apply only
        // on this path.
        if (!PlatformFlags.restrictsCustomToasts
                && (!PlatformFlags.restrictsToastViews || Clock.canShowCustomToast())) {
            View customToastView = LayoutInflater.from(context).inflate(
                    LayoutIds.customToast,
                    null);
            TextView textView = (TextView) customToastView.findViewById(ViewIds.toastMessage);
            textView.setText(message, messageBufferType);
            setExtraLineSpacing(textView, lineSpacingPixels);
            ActionableToastManager.getInstance(context).showToast(customToastView, duration);
        } else {
            int toastDuration;
            // Duration is in milliseconds: 1 to 2999 maps to LENGTH_SHORT, and anything else,
            // including 0 or negatives, maps to LENGTH_LONG; for example 2000 is short and 3500 is
            // long.
            if (duration > 0 && duration < 3000) {
                toastDuration = Toast.LENGTH_SHORT;
            } else {
                toastDuration = Toast.LENGTH_LONG;
            }
            Context themedContext = ActivityUtils.createThemedContext(context);
            // The fallback prefers altMessage when given.
            Toast toast = Toast.makeText(themedContext, altMessage != null ? altMessage : message, toastDuration);
            toast.show();
        }
    }

    public static void showToast(Context context, String message, int duration) {
        showCustomToast(context, message, TextView.BufferType.NORMAL, 0, null, duration);
    }

    /**
     * Converts the view's drawing rectangle into the scroll view's coordinates and scrolls
     * smoothly until its top edge is at the top, with horizontal scroll set to 0.
     */
    public static void scrollToView(final ScrollView scrollViewParent, final View view) {
        Rect rectangle = new Rect();
        view.getDrawingRect(rectangle);
        scrollViewParent.offsetDescendantRectToMyCoords(view, rectangle);
        scrollViewParent.smoothScrollTo(0, rectangle.top);
    }

    public static boolean isPortrait(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean shouldUseCompactLayout(Context context) {
        return !BuildFlags.isFullLayout();
    }

    /**
     * When the timeline mode is Both, every mode is visible; otherwise only Wifi is.
     */
    public static boolean isTimelineVisible(DataMode mode) {
        return getTimelineMode() == DataMode.Both || mode == DataMode.Wifi;
    }

    /**
     * False when AppManager has not been created yet or the uid is unknown; otherwise the rules
     * check decides.
     */
    public static boolean isWebAppActive(int appId) {
        AppManager manager = AppManager.peekInstance();
        if (manager != null) {
            AppManager.AppInfo info = manager.getAppByUid(appId);

            if (info != null) {
                return isHostAllowed(info);
            }
        }
        return false;
    }

    /**
     * The user restricted the app's background activity in the system's battery settings
     * (Android 9 and later), so it can't run in the background.
     */
    public static boolean isBackgroundRestricted(AppManager.AppInfo app) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        AppOpsManager ops = (AppOpsManager) BoostApplication.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
        // A null service reads as not restricted; MODE_IGNORED for the run-in-background op is
        // what counts as restricted.
        return ops != null && ops.checkOpNoThrow("android:run_any_in_background", app.getUid(),
                app.getMainPackageName()) == AppOpsManager.MODE_IGNORED;
    }

    /**
     * False when no RulesManager instance exists yet; otherwise the package name must be among its
     * rules.
     */
    public static boolean isHostAllowed(AppManager.AppInfo appInfo) {
        RulesManager engine = RulesManager.peekInstance();
        return engine != null && engine.getRules().contains(appInfo.getPackageName());
    }

    public static boolean hasPremiumFeatures() {
        // Both conditions are needed: premium not disabled in the build, and a plan at premium
        // level or above.
        return !BuildFlags.isPremiumDisabled() && PlanManager.getInstance().isPremiumOrAbove();
    }

    /**
     * The keyboard counts as shown when a running service whose class matches an installed input
     * method has more than one client. A null list from either lookup gives false, and any
     * exception is logged and gives false.
     */
    public static boolean isKeyboardShown(Context context) {
        try {
            String[] inputMethodServices = getInputMethodServices(context);

            if (inputMethodServices == null) {
                return false;
            }

            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> list =
                    manager.getRunningServices(Integer.MAX_VALUE);
            if (list == null) {
                Logger.error("UiUtils", "Error in getting running services");
                return false;
            }

            for (ActivityManager.RunningServiceInfo serviceInfo : list) {
                for (String inputMethodService : inputMethodServices) {
                    if (inputMethodService.equals(serviceInfo.service.getClassName()) &&
                            serviceInfo.clientCount > 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("UiUtils", "Error in detecting keyboard up", e);
        }

        return false;
    }

    public static boolean isDeviceSecure(KeyguardManager keyguardManager) {
        return keyguardManager.isKeyguardSecure();
    }

    public static boolean isDeviceUnlocked(KeyguardManager keyguardManager) {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            // The Input Restricted mode, eg Pattern Or Password.
            return false;
        }

        if (keyguardManager.isKeyguardLocked()) {
            // The lock is still locked.
            return false;
        }

        // The lock is just lock key or no lock at all
        return true;
    }

    public static boolean isTablet(Resources resources) {
        return resources.getBoolean(BoolRes.tabletLayout);
    }

    /**
     * Returns null for a null drawable or a non-positive size. A BitmapDrawable's own bitmap is
     * reused only when its size matches exactly, no RTL mirroring is needed and its layout
     * direction is not RTL; otherwise the drawable is drawn into a new bitmap.
     */
    public static Bitmap drawableToBitmapSized(Context context, Drawable drawable,
                                               int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return null;
        }

        Resources resources = context.getResources();
        boolean isRtl = ActivityUtils.isRtl(resources.getConfiguration());
        if (drawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp.getWidth() == width && bmp.getHeight() == height
                    && (!isRtl || !drawable.isAutoMirrored())
                    && DrawableCompat.getLayoutDirection(drawable) !=
                    ViewCompat.LAYOUT_DIRECTION_RTL) {
                return bmp;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Drawable.ConstantState state = drawable.getConstantState();
        if (state != null) {
            // Mirroring is read from the original drawable before it is replaced by the copy.
            boolean mirroring = drawable.isAutoMirrored() && isRtl;
            drawable = state.newDrawable(resources);
            drawable.setBounds(0, 0, width, height);
            DrawableCompat.setLayoutDirection(drawable, mirroring ?
                    ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
        }
        // Without a constant state the original drawable is drawn with whatever bounds it already
        // has.
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Opens a one-entry icon cache for a single lookup and releases it before returning.
     */
    public static Drawable loadDrawable(Context context, int appId) {
        AppIconCache cache = new AppIconCache(context, 1);
        Drawable drawable = cache.getIcon(appId);
        cache.release();
        return drawable;
    }

    public static Drawable loadDrawableByName(Context context, String pkgName) {
        AppManager manager = AppManager.getInstance(context);
        AppManager.AppInfo appInfo = manager.findAppByPackage(pkgName, 0);
        // Unknown or uninstalled packages fall back to the icon lookup for id 0.
        int appId = (appInfo != null && appInfo.isInstalled()) ? appInfo.getId() : 0;
        return loadDrawable(context, appId);
    }

    /** The address of the help pages comes from the remote configuration; without one there is no help. */
    private static String getHelpUrl() {
        return ClientConfiguration.getInstance().getString("ui.help_url", null);
    }

    public static boolean hasHelp(Context context) {
        // True only when the remote configuration key "ui.help_url" holds a non-empty string.
        return !StringUtils.isEmpty(getHelpUrl());
    }

    public static void openHelp(Context context) {
        UrlLauncher.open(context, getHelpUrl(), 0);
    }

    /**
     * Always resolves through the application context, so the result follows app-level
     * configuration rather than any activity's.
     */
    public static int getDimensionPixelSize2(int resId) {
        Context context = BoostApplication.getAppContext();
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * The copy through the constant state lets the bounds be set to the intrinsic size without
     * changing the shared drawable; without a constant state the original, or null, comes back
     * with no bounds set.
     */
    public static Drawable getDrawableCopy(Context context, int resId) {
        Drawable d = ContextCompat.getDrawable(context, resId);
        Drawable.ConstantState state = d != null ? d.getConstantState() : null;
        if (state != null) {
            d = state.newDrawable(context.getResources());
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;
    }

    /**
     * Returns the service class name of each installed input method, in list order, or null when
     * the list is null.
     */
    private static String[] getInputMethodServices(Context context) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<android.view.inputmethod.InputMethodInfo> methodInfoList = imm.getInputMethodList();
        if (methodInfoList == null) {
            return null;
        }

        String[] ret = new String[methodInfoList.size()];
        int i = 0;
        for (android.view.inputmethod.InputMethodInfo info : methodInfoList) {
            ret[i++] = info.getServiceName();
        }
        return ret;
    }

    /**
     * Mobile needs mobile savings on, Wifi needs Wi-Fi savings on, and any other mode needs both;
     * in every case a VPN disconnect reason makes the result false.
     */
    public static boolean isTimelineActive(Context context, DataMode mode) {
        boolean is;
        if (mode == DataMode.Mobile) {
            is = SettingsFacade.isMobileSavingsOn();
        } else if (mode == DataMode.Wifi) {
            is = SettingsFacade.isWifiSavingsOn();
        } else {
            is = SettingsFacade.isMobileSavingsOn() && SettingsFacade.isWifiSavingsOn();
        }

        return is && !VpnStateController.getInstance(context).hasDisconnectReason();
    }

    public static boolean isNetworkActive(Context context, boolean mobile) {
        // Same rule as isTimelineActive but for one network: the chosen savings switch must be on
        // and no VPN disconnect reason may be set.
        boolean on = mobile ? SettingsFacade.isMobileSavingsOn() :
                SettingsFacade.isWifiSavingsOn();
        return on && !VpnStateController.getInstance(context).hasDisconnectReason();
    }

    /**
     * Needs an enabled web connection, an active boost timer and no VPN disconnect reason.
     */
    public static boolean shouldShowBoostCard(Context context) {
        return WebConnectionManager.ensureInstance(context).isAnyEnabled() &&
                BoostTimerManager.getInstance().getTimer().isLevelActive() &&
                !VpnStateController.getInstance(context).hasDisconnectReason();
    }

    public static boolean isSettingsAvailable(Context context) {
        // Requires platform support for the settings shortcut, unrestricted custom toasts and the
        // system settings app in the foreground.
        return PlatformFlags.supportsSettingsShortcut && !PlatformFlags.restrictsCustomToasts
                && ForegroundAppMonitor.isAppInForeground(context,
                "com.android.settings");
    }

    /**
     * Set on the first isNetworkConnected call and never reset, so the check runs once per
     * process.
     */
    private static boolean networkChecked = false;
    private static boolean networkConnected = false;
}
