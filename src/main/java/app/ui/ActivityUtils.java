/*
 * Static UI helpers built around finding the Activity behind a Context: getActivity walks the
 * chain of wrapped contexts, and the transition, system-bar and fragment helpers act on what it
 * finds or do nothing. Activity starts go through startActivitySafely, which drops any error, and
 * the transition variants then set the animation pair on the caller's activity. Intent extras are
 * written and read in matching put/get pairs under fixed keys. The file also converts and sizes
 * drawables, picks system-bar flags by API level, and supplies click listeners that drop or defer
 * repeated clicks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

public abstract class ActivityUtils {

    public static final int DEFAULT_THEME = com.opera.max.global.R.style.DialogTheme;
    /**
     * Holds the same resource id as DEFAULT_THEME, so the two names are interchangeable.
     */
    public static final int DIALOG_THEME = DEFAULT_THEME;

    /** The app's context in its theme, for toasts that may outlive the screen. */
    public static Context appContext(Context context) {
        return createThemedContext(context.getApplicationContext());
    }

    /**
     * Returns the same themed application context as appContext, not the passed context or its
     * activity.
     */
    public static Context getUiContext(Context context) {
        return appContext(context);
    }

    /** The size of a notification's large icon. */
    public static int getLargeIconSize(Context context) {
        // Reads a platform dimension resource, so the pixel count follows the device density.
        return context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    }

    public static void overrideFinishTransition(Activity activity) {
        overrideExitTransition(activity);
    }

    public static void startActivity(Context context, Intent intent) {
        startActivitySafely(context, intent);
    }

    public static void overrideEnterTransition(Context context) {
        Activity activity = getActivity(context);
        if (activity != null) {
            // overridePendingTransition affects only the transition that is pending, so this must
            // follow a start or finish to have any effect.
            activity.overridePendingTransition(com.opera.max.global.R.anim.start_enter, com.opera.max.global.R.anim.start_exit);
        }
    }

    public static void overrideExitTransition(Context context) {
        Activity activity = getActivity(context);
        if (activity != null) {
            activity.overridePendingTransition(com.opera.max.global.R.anim.exit_enter, com.opera.max.global.R.anim.exit_exit);
        }
    }

    /**
     * Acts only on API 26 exactly; on other levels the window is left untouched. Only the
     * light-navigation-bar bit changes, and all other visibility flags are kept.
     */
    public static void setLightNavigationBar(Activity activity, boolean lightNavBar) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            final View view = activity.getWindow().getDecorView();
            if (lightNavBar) {
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    public static int dpToPx(final Context context, final float dp) {
        // Multiplies by the display density and rounds to the nearest pixel, e.g. 10 dp at density
        // 1.5 gives 15.0, which becomes 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Unwraps base contexts until it reaches an Activity, and returns null at a null context or at
     * one that is not a ContextWrapper. An application context therefore yields null.
     */
    public static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Метод для создания нового объекта битмапа. Он также позволяет настраивать размер
     * создаваемого битмапа.
     * @param resources Ресурсы.
     * @param drawable Изображение, из которого создаётся битмап.
     * @param width Ширина битмапа.
     * @param height Высота битмапа.
     * @return Созданный битмап или null в случае ошибки.
     */
    public static Bitmap drawableToBitmap(final Resources resources, final Drawable drawable,
                                          final int width, final int height) {
        Bitmap result = null;
        // A null drawable or a width or height of zero or less returns null.
        if (drawable != null && width > 0 && height > 0) {
            // Вначале пытаемся переиспользовать уже существующий битмап
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    try {
                        // Scales the drawable's own bitmap; any exception here falls through to
                        // the drawing path below.
                        result = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    } catch (final Exception ex) {
                        // Игнорируем
                    }
                }
            }
            if (result == null) {
                // Создаём новый битмап
                final Drawable.ConstantState constantState = drawable.getConstantState();
                // A drawable with no constant state cannot be copied, so null is returned even
                // when the size is valid.
                if (constantState == null) return null;
                // ARGB_8888 takes 4 bytes per pixel, so a 100 by 100 result uses 40,000 bytes.
                result = Bitmap.createBitmap(resources.getDisplayMetrics(), width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // Drawing a fresh copy keeps setBounds from changing the caller's drawable.
                final Drawable newDrawable = constantState.newDrawable(resources);
                newDrawable.setBounds(0, 0, width, height);
                newDrawable.draw(canvas);
            }
        }
        return result;
    }

    public static Drawable getDefaultAppIcon(final Context context) {
        Drawable result = context.getApplicationContext().getPackageManager().getDefaultActivityIcon();
        // Falls back to the platform's default app icon resource when the package manager gives
        // none.
        if (result == null) {
            result = androidx.core.content.res.ResourcesCompat.getDrawable(context.getApplicationContext().getResources(), android.R.drawable.sym_def_app_icon, null);
        }
        return result;
    }

    public static int getDrawableHeight(Drawable drawable) {
        int result = drawable.getBounds().height();
        // Bounds win once set; before that the intrinsic size is used, which is -1 for drawables
        // that have none.
        if (result <= 0) result =  drawable.getIntrinsicHeight();
        return result;
    }

    public static int getDrawableWidth(Drawable drawable) {
        int result = drawable.getBounds().width();
        if (result <= 0) result =  drawable.getIntrinsicWidth();
        return result;
    }

    /**
     * The same walk as getActivity, but a plain Activity is unwrapped past rather than returned,
     * so a chain without a FragmentActivity yields null.
     */
    public static androidx.fragment.app.FragmentActivity getFragmentActivity(Context context) {
        while (context != null) {
            if (context instanceof androidx.fragment.app.FragmentActivity) {
                return (androidx.fragment.app.FragmentActivity) context;
            }
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    public static String getPackageNameExtra(Intent intent) {
        String result = null;
        if (intent != null) {
            // Null when the intent is null or the extra was never put by putPackageNameExtra.
            result = intent.getStringExtra("extra.package.name");
        }
        return result;
    }

    public static int getAppIconSize(Context context) {
        return context.getApplicationContext().getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public static Context createThemedContext(Context context) {
        // Builds a new wrapper on each call, so separate calls never return the same object.
        return new ContextThemeWrapper(context, com.opera.max.global.R.style.AppTheme);
    }

    public static boolean getAnimationExtra(Intent intent) {
        boolean result = false;
        if (intent != null) {
            result = intent.getBooleanExtra("extra.animation", false);
        }
        return result;
    }

    public static boolean isRtl(Configuration configuration) {
        return configuration.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isNightMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Only the night bits of uiMode count; an undefined night mode reads as not night.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static Drawable copyDrawable(Resources resources, Drawable source) {
        if (source != null) {
            Drawable.ConstantState constantState = source.getConstantState();
            if (constantState != null) {
                // Null is returned when the source is null or has no constant state.
                return constantState.newDrawable(resources);
            }
        }
        return null;
    }

    public static void putAnimationExtra(Intent intent, boolean animation) {
        // Only true is written; false leaves the extra absent, which getAnimationExtra also reads
        // as false.
        if (intent != null && animation) {
            intent.putExtra("extra.animation", true);
        }
    }

    public static void putPackageNameExtra(Intent intent, String packageName) {
        if (intent != null && packageName != null) {
            intent.putExtra("extra.package.name", packageName);
        }
    }

    public static void startActivitySafely(Context context, Intent intent) {
        if (context != null && intent != null) {
            try {
                // Any Throwable, including a missing target activity, is swallowed, and the caller
                // gets no sign of failure.
                context.startActivity(intent);
            } catch (final Throwable ex) {
                // Игнорируем
            }
        }
    }

    public static void setLightStatusBar(Activity activity, boolean lightStatusBar) {
        // Needs API 23 or later. From API 26 the navigation bar flag follows the status bar flag,
        // so both are set or cleared together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (lightStatusBar) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    public static void applyLightNavigationBar(final Activity activity) {
        // Acts only on API 26 and only outside night mode; it sets the flag but never clears it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (!isNightMode(activity)) {
                final View view = activity.getWindow().getDecorView();
                final int flags = view.getSystemUiVisibility();
                view.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    public static void commitFragmentIfAllowed(androidx.fragment.app.FragmentManager fragmentManager, Fragment fragment, String tag) {
        // Once the state is saved, nothing is added and the fragment is dropped.
        if (!fragmentManager.isStateSaved()) {
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Adding with a tag and no container gives a fragment without a view.
            transaction.add(fragment, tag);
            // The isStateSaved check above keeps this commit from throwing IllegalStateException
            // once state is saved.
            transaction.commit();
        }
    }

    /**
     * The transition is set on the caller's activity even when the start failed silently.
     */
    private static void startActivityWithTransition(Context context, Intent intent, int enterAnimation, int exitAnimation) {
        startActivitySafely(context, intent);
        Activity activity = getActivity(context);
        if (activity != null) {
            activity.overridePendingTransition(enterAnimation, exitAnimation);
        }
    }

    public static void startActivityWithEnterTransition(Context context, Intent intent) {
        startActivityWithTransition(context, intent, com.opera.max.global.R.anim.start_enter, com.opera.max.global.R.anim.start_exit);
    }

    public static void startActivityWithExitTransition(Context context, Intent intent) {
        startActivityWithTransition(context, intent, com.opera.max.global.R.anim.exit_enter, com.opera.max.global.R.anim.exit_exit);
    }

    /**
     * Passes a click on only when at least intervalMillis has passed since the last click that was
     * passed on. With 1000 ms, clicks at 5000, 5600 and 6100 ms let through the first and the
     * third.
     */
    public static class DebouncedClickListener implements View.OnClickListener {

        private final View.OnClickListener listener;
        private final long intervalMillis;
        /**
         * Starts at 0, so the first click passes whenever elapsedRealtime has reached
         * intervalMillis.
         */
        private long lastClickTime = 0;

        public DebouncedClickListener(View.OnClickListener listener) {
            this(listener, 1000L);
        }

        public DebouncedClickListener(View.OnClickListener listener, final long intervalMillis) {
            this.listener = listener;
            this.intervalMillis = intervalMillis;
        }

        @Override
        public void onClick(View v) {
            // elapsedRealtime keeps counting through wall-clock changes, so changing the date
            // cannot reopen or stretch the window.
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - lastClickTime < intervalMillis) {
                // Слишком часто — игнорируем
                return;
            }
            // Only accepted clicks move the window, so dropped clicks never extend it.
            lastClickTime = currentTime;
            listener.onClick(v);
        }

    }

    /** Runs onThrottledClick() 250 ms after the last of a series of clicks. */
    public static abstract class ClickThrottleListener extends com.opera.max.util.LooperTask implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            schedule(250L);
        }

        @Override
        protected void execute() {
            onThrottledClick();
        }

        protected abstract void onThrottledClick();
    }

    /** A click listener that needs no view: each click runs onClicked(). */
    public static abstract class ClickAction implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The clicked view is discarded.
            onClicked();
        }

        protected abstract void onClicked();
    }

}
