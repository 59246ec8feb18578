/*
 * Shows a full-screen screen over the keyguard that lists active notifications, alternates a title
 * with a charging-status line, and closes once the user unlocks or acts on an item. onCreate
 * builds the views and starts loader 0, which reads active status-bar notifications on a
 * background thread, groups and filters them, and hands the list to the adapter through
 * onLoadFinished. onResume and onPause work as a pair: they register and drop the battery
 * receiver, the ad listener, the label timer and the session timer. onResume also restarts the
 * load when the ad choice or visibility mode has changed. Unlocking, action clicks and the
 * user-present broadcast all end in dismissLockscreen.
 */
package com.opera.max.ui.lockscreen;

import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LockscreenLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.listeners.BaseActivity;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import common.PlatformFlags;
import app.ui.StringUtils;

import com.opera.max.BoostUIService;
import com.opera.max.ads.AdManager;
import com.opera.max.ui.grace.ChargeScreenSettingsActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.LifecycleHelper;
import com.opera.max.util.LooperTask;
import com.opera.max.util.Logger;
import com.opera.max.util.MainThread;
import com.opera.max.util.SessionTimer;
import com.opera.max.web.NotificationListenerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ui.sunset.SunsetPopupFragment;

public class LockscreenActivity extends BaseActivity implements LockscreenAdapter.AdapterCallback, SunsetPopupFragment.OnPopupDismissListener, LoaderManager.LoaderCallbacks<List<NotificationInfo>> {
    private AdManager.ConsentPrompt adInfo;
    private LockscreenLayoutManager layoutManager;
    private LockscreenAdapter adapter;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private CharSequence statusText;
    private LockScreenWallpapers.WallpaperImage wallpaperInfo;
    /**
     * Starts at -1 so the first toggleLabels call with no status text still sets visibilities,
     * since -1 differs from 0. With status text set, (-1 + 1) % 2 = 0 shows the primary label
     * first.
     */
    private int flipState = -1;
    /**
     * True only between onResume and onPause; onAdVisibilityChanged checks it so an ad shown while
     * paused does not mark a session.
     */
    private boolean resumed;
    private boolean adLoaded;
    /**
     * Decides which session event onPause logs. It is seeded from adLoaded in onResume, set by
     * onAdVisibilityChanged while resumed, and cleared in onPause.
     */
    private boolean adSessionShown;
    private boolean chargeScreenEnabled;
    /**
     * Replaced in onCreate and compared with a fresh reading in onResume to decide whether the
     * notification list must be reloaded.
     */
    private NotificationListenerManager.LockScreenVisibility filterMode = NotificationListenerManager.LockScreenVisibility.ALL_VISIBLE;
    private BroadcastReceiver batteryReceiver;

    /**
     * Reschedules itself every 2000 ms to flip the labels; onResume schedules it and onPause
     * cancels it, so labels only flip while resumed.
     */
    private final LooperTask refreshTask = new LooperTask() {
        @Override
        protected void runTask() {
            toggleLabels();
            schedule(2000L);
        }
    };
    private final SessionTimer sessionTimer = new SessionTimer();
    /**
     * Registered only between onResume and onPause; a registry change turns ads off and stops item
     * stacking until the next onPause restores them.
     */
    private final AdManager.Registry.Listener adListener = () -> resetAdapter();
    /**
     * Any non-zero lifecycle state finishes the activity; state 0 is ignored.
     */
    private final LifecycleHelper lifecycleHelper = LifecycleHelper.create(state -> onLifecycleState(state));

    /**
     * API 26 launches the LockscreenActivityOreo80 subclass and every other level launches this
     * class. FLAG_ACTIVITY_NEW_TASK is required because the context may not be an activity. Any
     * exception while starting is swallowed, so callers never see a failure.
     */
    public static void start(Context context) {
        try {
            Intent intent;
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            if (sdkInt == 26) {
                intent = new Intent(context, LockscreenActivityOreo80.class);
            } else {
                intent = new Intent(context, LockscreenActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This probe runs only after an earlier setupUi failure set the flag. A failure is
        // reported, not rethrown.
        if (SettingsFacade.getSettings().lockscreenCreateWorkaround.getValue()) {
            try {
                getWindow().getDecorView();
            } catch (Throwable t) {
                Analytics.create(AnalyticsEvent.LOCKSCREEN_CREATE_ERROR)
                        .addParam(AnalyticsParam.ERROR_TYPE, "getDecorView()")
                        .addParam(AnalyticsParam.ERROR_META, t.toString())
                        .send();
            }
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which happens in setupUi.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        BoostUIService.startBoostIfAllowed(this);
        // Read once per creation and passed into the adapter in setupUi.
        chargeScreenEnabled = ChargeScreenSettingsActivity.isIconsOnlyMode();
        lifecycleHelper.onCreate();
        // finish only schedules teardown, so the rest of onCreate still runs after this.
        if (lifecycleHelper.shouldFinish()) {
            finish();
        }
        // Snapshots of the ad prompt and the visibility mode; onResume compares new readings
        // against them to detect a change.
        adInfo = LockscreenAdapter.findAvailableAd(this);
        filterMode = NotificationListenerManager.getLockScreenVisibility(this);
        try {
            setupUi();
        } catch (Throwable t) {
            // Sets the flag that makes the next onCreate run the getDecorView probe before
            // super.onCreate.
            SettingsFacade.getSettings().lockscreenCreateWorkaround.setValue(true);
            Analytics.create(AnalyticsEvent.LOCKSCREEN_CREATE_ERROR)
                    .addParam(AnalyticsParam.ERROR_TYPE, "setupUi()")
                    .addParam(AnalyticsParam.ERROR_META, t.toString())
                    .send();
            try {
                finish();
            } catch (Throwable t2) {
                Analytics.create(AnalyticsEvent.LOCKSCREEN_CREATE_ERROR)
                        .addParam(AnalyticsParam.ERROR_TYPE, "finish()")
                        .addParam(AnalyticsParam.ERROR_META, t2.toString())
                        .send();
            }
            // Returning here skips both the back callback and the loader, so a failed setup never
            // loads notifications.
            return;
        }

        // Enabled callback tied to this activity's lifecycle; consuming the event keeps Back from
        // leaving the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // back is blocked on the lockscreen
            }
        });
        // Loader id 0 is the same id onResume uses to find this loader again; the activity
        // receives its callbacks.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is null when setupUi threw before creating it.
        if (adapter != null) {
            adapter.onDestroy();
        }
        lifecycleHelper.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        // Sessions shorter than 5000 ms are not logged at all.
        if (sessionTimer.getSessionDuration() >= 5000L) {
            Analytics.log(adSessionShown
                    ? AnalyticsEvent.LOCKSCREEN_SESSION_WITH_AD
                    : AnalyticsEvent.LOCKSCREEN_SESSION_NO_AD);
        }
        adSessionShown = false;
        adapter.onPause();
        unregisterBatteryReceiver();
        // Undoes what resetAdapter may have switched off, so each resume starts with ads enabled
        // and items stacked.
        adapter.setAdsEnabled(true);
        layoutManager.enableStack();
        refreshTask.cancel();
        sessionTimer.stop();
        AdManager.Registry.getInstance().unregister(adListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // An ad that was already visible before this resume counts for the new session.
        adSessionShown = adLoaded;
        // The wallpaper is only reloaded when the system wallpaper differs from the one stored by
        // the last loadWallpaper call.
        if (LockScreenWallpapers.getInstance().hasSystemWallpaperChanged(wallpaperInfo)) {
            loadWallpaper();
        }
        AdManager.Registry.getInstance().register(adListener);
        sessionTimer.start();
        adapter.onResume();
        registerBatteryReceiver();
        // The first label flip happens 2000 ms after resume; the task then repeats on its own.
        refreshTask.schedule(2000L);
        // Immersive flags are reapplied on every resume because the system can clear them while
        // the activity is in the background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        AdManager.ConsentPrompt newAdInfo = LockscreenAdapter.findAvailableAd(this);
        NotificationListenerManager.LockScreenVisibility newFilterMode =
                NotificationListenerManager.getLockScreenVisibility(this);
        // The ad prompt is compared by reference. On a change the visible list is cleared, and
        // onContentChanged on a started loader forces a new load, whose result arrives through
        // onLoadFinished.
        if (newAdInfo != adInfo || newFilterMode != filterMode) {
            adapter.setItems(new ArrayList<NotificationInfo>(), this);
            Loader<?> loader = getSupportLoaderManager().getLoader(0);
            if (loader != null) {
                loader.onContentChanged();
            }
            adInfo = newAdInfo;
            filterMode = newFilterMode;
        }
    }

    /**
     * Runs inside a try in onCreate; any throw here makes onCreate report it and finish. The
     * labels must be found before toggleLabels runs at the end.
     */
    private void setupUi() {
        setContentView(Layouts.lockscreen_activity);
        UiUtils.installInsetsListener(findViewById(Ids.lockscreen_notifications));
        final LockscreenView root = (LockscreenView) findViewById(Ids.lockscreen_view);
        // Unlock from the view uses the delayed path, which may also show the secure-keyguard
        // hint.
        root.setUnlockedListener(() -> dismissWithDelay());
        loadWallpaper();

        layoutManager = new LockscreenLayoutManager();

        RecyclerView recyclerView = (RecyclerView) findViewById(Ids.lockscreen_notifications);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size lets RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(this));
        // Swipes remove notifications; see SwipeCallback for which items may be swiped.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        // The adapter field is assigned inline here; onPause, onResume and the loader callbacks
        // rely on it being set.
        recyclerView.setAdapter(adapter = new LockscreenAdapter(this, this, chargeScreenEnabled));

        primaryLabel = (TextView) findViewById(Ids.lockscreen_primary_label);
        secondaryLabel = (TextView) findViewById(Ids.lockscreen_secondary_label);
        primaryLabel.setText(Strings.lockscreen_title);

        // Sets the initial label visibility before the first timer tick.
        toggleLabels();
    }

    /**
     * Stores the loaded wallpaper so onResume can later detect a system wallpaper change. Rotated
     * images are wrapped so the rotation is applied when drawn.
     */
    private void loadWallpaper() {
        wallpaperInfo = LockScreenWallpapers.getInstance().getCurrentWallpaper();
        ImageView imageView = (ImageView) findViewById(Ids.lockscreen_wallpaper);
        imageView.setImageDrawable(wallpaperInfo.rotation.isRotated()
                ? new ScaledRotateDrawable(wallpaperInfo)
                : wallpaperInfo.drawable);
    }

    private void showSecureToast(KeyguardManager keyguard) {
        // The hint is shown only if the keyguard is still locked and secure when the delayed call
        // runs, for example a PIN lock that the dismiss request could not clear.
        if (keyguard.isKeyguardLocked() && keyguard.isKeyguardSecure()) {
            int resId = UiUtils.isTablet(getResources())
                    ? Strings.secure_unlock_hint_tablet
                    : Strings.secure_unlock_hint_phone;
            Toast.makeText(ActivityUtils.createThemedContext(this), resId, Toast.LENGTH_SHORT).show();
        }
    }

    private void onLifecycleState(int state) {
        if (state != 0) {
            finish();
        }
    }

    /**
     * Draws a wallpaper rotated by its stored angle; for quarter turns it also shrinks the image
     * so the rotated result fits the original bounds.
     */
    private static class ScaledRotateDrawable extends RotateDrawable {
        private final boolean canScale;

        ScaledRotateDrawable(LockScreenWallpapers.WallpaperImage wallpaperImage) {
            canScale = wallpaperImage.rotation.isQuarterTurn();
            setDrawable(wallpaperImage.drawable);
            if (wallpaperImage.rotation.isRotated()) {
                // fromDegrees stays at its default of 0, so the level below selects the full
                // target angle.
                setToDegrees(wallpaperImage.rotation.getDegrees());
                setLevel(10000); // apply rotation
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Stays null unless a save happened, so restoreToCount is only called to match a
            // canvas.save.
            Integer countToRestore = null;
            if (canScale) {
                Drawable drawable = getDrawable();
                if (drawable != null) {
                    Rect rect = drawable.getBounds();
                    int width = rect.width();
                    int height = rect.height();
                    if (width > 0 && height > 0) {
                        // scale down to fit into rectangle before applying rotation
                        countToRestore = canvas.save();
                        // Example: bounds of 1080x1920 give scale 1080/1920 = 0.5625. After a 90°
                        // turn the image spans 1920 × 0.5625 = 1080 px across, which fits the
                        // width.
                        float scale = (float) Math.min(width, height) / Math.max(width, height);
                        canvas.scale(scale, scale, rect.left + width / 2f, rect.top + height / 2f);
                    }
                }
            }

            super.draw(canvas);

            if (countToRestore != null) {
                canvas.restoreToCount(countToRestore);
            }
        }
    }

    private void handleBatteryChange(Intent intent) {
        StatusInfo status = new StatusInfo(intent);
        updateStatusText(status);
    }

    /**
     * With no status text, the primary label is forced visible once and flipState is pinned to 0.
     * Otherwise each call alternates: flipState 0 becomes 1 and shows the secondary label; 1
     * becomes 0 and shows the primary label.
     */
    private void toggleLabels() {
        if (statusText == null) {
            if (flipState != 0) {
                primaryLabel.setVisibility(View.VISIBLE);
                secondaryLabel.setVisibility(View.INVISIBLE);
                flipState = 0;
            }
        } else {
            flipState = (flipState + 1) % 2;
            if (flipState > 0) {
                primaryLabel.setVisibility(View.INVISIBLE);
                secondaryLabel.setVisibility(View.VISIBLE);
            } else {
                primaryLabel.setVisibility(View.VISIBLE);
                secondaryLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Chooses the secondary text: fully charged, a time-left message, a "calculating" text when no
     * positive estimate exists yet, or null. Null stops the label flipping on the next
     * toggleLabels call.
     */
    private void updateStatusText(StatusInfo status) {
        if (status.isFullyCharged()) {
            statusText = getText(Strings.fully_charged);
        } else if (status.hasTimeRemaining()) {
            UpdateTask batteryTask = UpdateTask.getInstance();
            long msRemaining = batteryTask.getTimeRemaining();
            if (msRemaining > 0) {
                statusText = formatDurationMessage(msRemaining);
            } else {
                statusText = getText(Strings.charge_time_calculating);
            }
        } else {
            statusText = null;
        }
        secondaryLabel.setText(statusText);
    }

    private void registerBatteryReceiver() {
        // The null check prevents a second registration; unregisterBatteryReceiver clears the
        // field so the next onResume registers again.
        if (batteryReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        handleBatteryChange(intent);
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        // User-present means the device was unlocked elsewhere; the screen closes
                        // only if the session thresholds are met.
                        checkUnlockThresholds();
                    }
                }
            };
            batteryReceiver = receiver;
            BitUtils.registerReceiver(this, receiver, intentFilter);
        }
    }

    /**
     * Either threshold is enough; defaults are 5000 ms for this session and 30000 ms in total.
     * Example: a 3000 ms session with 40000 ms total still dismisses.
     */
    private void checkUnlockThresholds() {
        long minSessionDurationMs = ClientConfiguration.getInstance().getInt("charge.screen.unlock.min.session.duration.ms", 5000);
        long minTotalDurationMs = ClientConfiguration.getInstance().getInt("charge.screen.unlock.min.total.duration.ms", 30000);
        long sessionDurationMs = sessionTimer.getSessionDuration();
        long totalDurationMs = sessionTimer.getTotalDuration();
        if (sessionDurationMs >= minSessionDurationMs || totalDurationMs >= minTotalDurationMs) {
            dismissLockscreen(false);
        }
    }

    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    /**
     * Anything under one minute is shown as 1 minute. Under an hour it is whole minutes, rounded
     * down. Otherwise it is hours plus leftover minutes. Example: 3,780,000 ms gives 1 hour and 3
     * minutes, while 7,200,000 ms gives 2 hours with no minutes part.
     */
    private String formatDuration(long millis) {
        if (millis < 60 * 1000) {
            return getString(Strings.minutes_format, 1);
        } else if (millis < 60 * 60 * 1000) {
            int minutes = (int) (millis / (60 * 1000));
            return getString(Strings.minutes_format, minutes);
        } else {
            int minutes = (int) (millis / (60 * 1000)) % 60;
            int hours = (int) (millis / (60 * 60 * 1000));
            return (minutes == 0)
                    ? getString(Strings.hours_format, hours)
                    : (getString(Strings.hours_format, hours) + " " + getString(Strings.minutes_format, minutes));
        }
    }

    private CharSequence formatDurationMessage(long millis) {
        return getString(Strings.charge_time_left_format, formatDuration(millis));
    }

    /**
     * Called from the ad registry listener; both settings are restored in onPause.
     */
    private void resetAdapter() {
        adapter.setAdsEnabled(false);
        layoutManager.disableStack();
    }

    @Override
    public void onLoaderReset(Loader<List<NotificationInfo>> loader) {
    }

    @Override
    public Loader<List<NotificationInfo>> onCreateLoader(int id, Bundle args) {
        return new NotificationLoader(this);
    }

    public void deliverNotifications(Loader<List<NotificationInfo>> loader, List<NotificationInfo> items) {
        adapter.setItems(items, this);
    }

    @Override
    public void onLoadFinished(Loader<List<NotificationInfo>> loader, List<NotificationInfo> items) {
        deliverNotifications(loader, items);
    }

    /**
     * Waits 250 ms on the main thread before dismissing without the unlock hint.
     */
    @Override
    public void onActionClicked() {
        MainThread.getInstance().getHandler().postDelayed(() -> dismissImmediately(), 250L);
    }

    /**
     * The delayed variant differs only in allowing the secure-keyguard hint toast; both close the
     * activity at once.
     */
    private void dismissWithDelay() {
        dismissLockscreen(true);
    }

    private void dismissImmediately() {
        dismissLockscreen(false);
    }

    /**
     * Cancels by key when the notification has one; otherwise by package, tag and id.
     */
    @Override
    public void onItemRemoved(NotificationInfo notification) {
        if (notification.key != null) {
            NotificationListenerManager.getInstance().cancelNotification(notification.key);
        } else {
            NotificationListenerManager.getInstance()
                    .cancelNotificationWithTag(notification.packageName, notification.tag, notification.notificationId);
        }
    }

    @Override
    public void onAdVisibilityChanged(boolean adVisible) {
        // adLoaded always mirrors the latest visibility, but only marks the session while resumed.
        adLoaded = adVisible;
        if (adVisible && resumed && !adSessionShown) {
            adSessionShown = true;
        }
    }

    /**
     * The isFinishing check makes repeated calls no-ops, so unlock, user-present and action clicks
     * cannot trigger a second dismissal. Finishing comes before the keyguard request. The optional
     * hint toast follows 1250 ms later, on the delayed path only, when both flags allow it.
     */
    public void dismissLockscreen(boolean withDelay) {
        if (isFinishing()) {
            return;
        }
        finish();
        // Finishes without the usual exit animation.
        UiUtils.removeActivityTransition(this);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (PlatformFlags.keyguardDismissSupported && keyguard != null) {
            keyguard.requestDismissKeyguard(this, null);
        }
        if (withDelay) {
            if (PlatformFlags.unlockHintSupported && keyguard != null) {
                if (AdTiming.isEnabled()) {
                    // remind the user to unlock a secure keyguard
                    Handler handler = MainThread.getInstance().getHandler();
                    handler.postDelayed(() -> showSecureToast(keyguard), 1250L);
                }
            }
        }
    }

    /**
     * Reapplies the same immersive flags as onResume; the window can be null if the activity is
     * already torn down.
     */
    @Override
    public void onDismissed() {
        Window window = getWindow();
        if (window != null) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Lets notification rows without an action be swiped away horizontally in either direction;
     * other rows and all dragging are disabled.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof LockscreenAdapter.NotificationViewHolder) {
                // notifications with an action cannot be swiped away
                int swipeFlags = ((LockscreenAdapter.NotificationViewHolder) viewHolder).hasAction()
                        ? 0
                        : ItemTouchHelper.START | ItemTouchHelper.END;
                return ItemTouchHelper.Callback.makeMovementFlags(0, swipeFlags);
            }
            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // NO_POSITION occurs when the holder no longer maps to an adapter item, for example
            // during a pending update; removing then is skipped.
            int position = viewHolder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                adapter.removeItem(position);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            final View itemView = viewHolder.itemView;

            // Fades the row in proportion to the swipe distance: dX of 270 on a 1080 px row gives
            // alpha 0.75. Values past the full width clamp to 0.
            float alpha = 1.0f - Math.abs(dX) / itemView.getWidth();
            itemView.setAlpha(Math.max(alpha, 0));
        }
    }

    /**
     * Reserves the divider's intrinsic height below every item. It draws a divider only after
     * items of view type 6 that are not last, and only where the divider lies fully inside the
     * padded area.
     */
    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        private final Drawable divider;
        private final int dividerPadding;

        DividerDecoration(Context context) {
            divider = ContextCompat.getDrawable(context, Drawables.lockscreen_divider);
            Resources resources = context.getResources();
            dividerPadding = resources.getDimensionPixelOffset(Dimens.lockscreen_divider_padding);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int dividerLeft = parent.getPaddingLeft() + dividerPadding;
            int dividerRight = parent.getWidth() - parent.getPaddingRight() - dividerPadding;

            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter == null) {
                return;
            }
            final int adapterItemCount = adapter.getItemCount();
            int childCount = parent.getChildCount();
            // Draw horizontal dividers over the bottom of each view
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (adapter.getItemViewType(position) == 6 && position < adapterItemCount - 1) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding translationY keeps the divider attached to items that are animating
                    // or being swiped.
                    int dividerTop = child.getBottom() + params.bottomMargin
                            + Math.round(child.getTranslationY());
                    int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                    if (dividerTop > parent.getPaddingTop() && dividerBottom < parent.getHeight() - parent.getPaddingBottom()) {
                        // The divider takes the child's alpha, so it fades together with a row
                        // being swiped.
                        divider.setAlpha((int) (child.getAlpha() * 255.0f));
                        divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                        divider.draw(c);
                    }
                }
            }
        }
    }

    /**
     * Loads the lockscreen list off the main thread. It keeps the last result for redelivery and
     * reloads whenever the notification listener reports a change or the activity marks content as
     * changed.
     */
    private static class NotificationLoader extends AsyncTaskLoader<List<NotificationInfo>> {
        /**
         * Package-name regexes keyed by Build.MANUFACTURER; matching foreground-service
         * notifications are hidden on that device maker.
         */
        private static final Map<String, List<String>> manufacturerPatterns = new HashMap<String, List<String>>() {{
            put("Xiaomi", new ArrayList<>(
                            Arrays.asList(
                                    "com\\.android\\.providers\\.contacts",
                                    "com\\.miui\\.home",
                                    "com\\.miui\\.securitycenter"
                            ))
            );
        }};

        private final String defaultTitle;
        private final String groupTitleFormat;
        private final int groupThreshold;
        /**
         * Last result handed to setNotifications; onStartLoading redelivers it and onReset clears
         * it.
         */
        private List pendingNotifications;
        private NotificationListenerManager.NotificationCallback notificationListener;
        /**
         * Compiled patterns for this device's manufacturer, or null when none are listed.
         */
        private List blockedPatterns;

        NotificationLoader(Context context) {
            super(context);
            // Arguments go to NotificationGrouper in this order: the "more" string becomes its
            // summary format for "+N" text, and the title format ending in ": %d" is used when a
            // group has no title.
            this.groupThreshold = AdTiming.getGroupThreshold();
            this.defaultTitle = context.getString(Strings.notification_group_more_format);
            this.groupTitleFormat = context.getString(Strings.notification_group_title) + ": %d";
        }

        /**
         * Runs on each start. A pattern that fails to compile is logged and skipped, not fatal.
         */
        private void loadManufacturerPatterns() {
            List<String> patterns = manufacturerPatterns.get(Build.MANUFACTURER);
            if (patterns != null) {
                blockedPatterns = new ArrayList<>();
                for (String pattern : patterns) {
                    try {
                        blockedPatterns.add(Pattern.compile(pattern));
                    } catch (PatternSyntaxException e) {
                        Logger.e("LockscreenActivity", e.getMessage());
                    }
                }
            } else {
                blockedPatterns = null;
            }
        }

        /**
         * Applies filters in order: empty display text, the system VPN notification,
         * manufacturer-blocked foreground services, secret notifications when the mode hides
         * content, then ongoing ones when persistent notifications are hidden. Survivors keep the
         * order of snList.
         */
        private List<NotificationInfo> buildNotifications(List<StatusBarNotification> snList, NotificationListenerManager.LockScreenVisibility filterMode) {
            List<NotificationInfo> list = new ArrayList<>();
            NotificationGrouper grouper = new NotificationGrouper(groupThreshold, defaultTitle, groupTitleFormat, snList);
            final boolean filterOngoing = SettingsFacade.getSettings().hidePersistentNotifications.getValue();

            boundingLoop:
            for (StatusBarNotification statusBarNotification : snList) {
                NotificationGrouper.DisplayText displayText = grouper.buildDisplayText(statusBarNotification);
                if (displayText.title == null && displayText.text == null) {
                    // nothing to show
                    continue;
                }

                if ("android".equals(statusBarNotification.getPackageName())) {
                    // hide the system VPN notification
                    int vpnResId = getContext().getResources().getIdentifier("android:drawable/vpn_connected", null, null);
                    // getIdentifier returns 0 when the resource is not found, so requiring a
                    // non-zero id keeps a notification with id 0 from matching.
                    if (statusBarNotification.getId() == vpnResId && vpnResId != 0) {
                        continue;
                    }
                }

                if (BitUtils.hasFlag(statusBarNotification.getNotification().flags, Notification.FLAG_FOREGROUND_SERVICE)) {
                    List patterns = blockedPatterns;
                    if (patterns != null) {
                        for (Object object : patterns) {
                            Pattern pattern = (Pattern) object;
                            if (pattern.matcher(statusBarNotification.getPackageName()).matches()) {
                                // The labeled continue skips to the next notification, not just to
                                // the next pattern.
                                continue boundingLoop;
                            }
                        }
                    }
                }

                boolean globalHidden = statusBarNotification.getNotification().visibility == Notification.VISIBILITY_SECRET;
                if (globalHidden && filterMode.hidesAnyContent()) {
                    continue;
                }

                // For a group summary, displayText.ongoing may come from its first titled child,
                // so the whole summary hides if that child is ongoing.
                boolean ongoing = filterOngoing && displayText.ongoing;
                if (ongoing) {
                    continue;
                }

                list.add(new NotificationInfo(getContext(), statusBarNotification, displayText.title,
                        displayText.text, filterMode));
            }

            return list;
        }

        private void registerListener() {
            // Registers once; unregisterListener clears the field so a later start registers
            // again.
            if (notificationListener == null) {
                notificationListener = new NotificationChangeListener(this);
                NotificationListenerManager.getInstance()
                        .addCallback(notificationListener);
            }
        }

        private void unregisterListener() {
            NotificationListenerManager.getInstance()
                    .removeCallback(notificationListener);
            notificationListener = null;
        }

        /**
         * The list is kept as pending before delivery, so onStartLoading can deliver it again after a
         * restart.
         */
        public void setNotifications(List<NotificationInfo> list) {
            // A result arriving after reset is dropped.
            if (isReset()) {
                return;
            }
            pendingNotifications = list;
            // While stopped, the list is only stored; onStartLoading delivers it later.
            if (isStarted()) {
                super.deliverResult(pendingNotifications);
            }
        }

        @Override
        public List<NotificationInfo> loadInBackground() {
            Context context = getContext();
            NotificationListenerManager.LockScreenVisibility filterMode =
                    NotificationListenerManager.getLockScreenVisibility(context);

            // ALL_HIDDEN returns an empty list without reading any notifications.
            if (filterMode == NotificationListenerManager.LockScreenVisibility.ALL_HIDDEN) {
                return new ArrayList<>();
            }

            List<StatusBarNotification> notifications = NotificationListenerManager
                    .getInstance()
                    .getActiveNotifications();
            return buildNotifications(notifications, filterMode);
        }

        @Override
        public void deliverResult(List<NotificationInfo> list) {
            setNotifications(list);
        }

        @Override
        protected void onReset() {
            super.onReset();
            unregisterListener();
            pendingNotifications = null;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            loadManufacturerPatterns();
            registerListener();
            List pending = pendingNotifications;
            if (pending != null) {
                setNotifications(pending);
            }
            if (takeContentChanged() || pendingNotifications == null) {
                forceLoad();
            }
        }

        /**
         * A first pass over the whole list builds per-group state from the group key.
         * buildDisplayText then decides for each notification whether it shows alone, is folded
         * into its summary, or is hidden. Example with threshold 3: a summary plus 3 children
         * titled "A" shows only the summary. If the summary has no title, it shows "A" with "+2"
         * in the summary format. With 2 children, the summary is hidden and both children show.
         */
        private static class NotificationGrouper {
            private final Map<String, GroupState> groups = new HashMap<>();
            private final int threshold;
            private final String summaryFormat;
            private final String singleFormat;

            NotificationGrouper(int threshold, String summaryFormat, String singleFormat, List<StatusBarNotification> snList) {
                this.threshold = threshold;
                this.summaryFormat = summaryFormat;
                this.singleFormat = singleFormat;

                for (StatusBarNotification sn : snList) {
                    String groupKey = sn.getGroupKey();
                    if (StringUtils.isEmpty(groupKey)) {
                        // notifications without a group key are always displayed
                        continue;
                    }
                    GroupState group = groups.get(groupKey);
                    if (group == null) {
                        group = new GroupState();
                        groups.put(groupKey, group);
                    }
                    if (isGroupSummary(sn)) {
                        group.hasSummary = true;
                    } else {
                        // A title taken from an ongoing child is replaced by the first non-ongoing
                        // child that has a title.
                        if (group.title == null
                                || (group.ongoing && !sn.isOngoing())) {
                            // take the title of the first non-summary notification, preferring one that is not ongoing
                            CharSequence title = sn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                            if (title != null) {
                                group.title = title;
                                group.ongoing = sn.isOngoing();
                            }
                        }
                        // Counts every non-summary child, with or without a title.
                        group.count++;
                    }
                }
            }

            /**
             * A threshold of 1 or less turns grouping off: summaries are never shown and children
             * always show on their own.
             */
            private boolean isThresholdReached(int count) {
                return this.threshold > 1 && count >= this.threshold;
            }

            /**
             * A group without a summary counts as 0, so its children are never folded away.
             */
            private int countForGroup(String groupKey) {
                GroupState group = groups.get(groupKey);
                return ((group != null) && group.hasSummary)
                        ? group.count
                        : 0;
            }

            private boolean isGroupOngoing(String groupKey) {
                GroupState group = groups.get(groupKey);
                return (group != null) && group.hasSummary && group.ongoing;
            }

            private CharSequence titleForGroup(String groupKey) {
                GroupState group = groups.get(groupKey);
                return ((group != null) && group.hasSummary)
                        ? group.title
                        : null;
            }

            private static boolean isGroupSummary(StatusBarNotification sn) {
                return BitUtils.hasFlag(sn.getNotification().flags, Notification.FLAG_GROUP_SUMMARY);
            }

            DisplayText buildDisplayText(StatusBarNotification sn) {
                CharSequence title = sn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                CharSequence text = sn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                String groupKey = sn.getGroupKey();
                if (isGroupSummary(sn)) {
                    if (StringUtils.isEmpty(groupKey)) {
                        // A summary without a group key has no children to stand for and is
                        // hidden.
                        return new DisplayText(null, null, false);
                    }
                    // display group summary notifications only if the group has at least the threshold of notifications
                    int groupCount = countForGroup(groupKey);
                    if (isThresholdReached(groupCount)) {
                        // use the summary's own title, if present
                        if (title != null) {
                            return new DisplayText(title, text, sn.isOngoing());
                        }
                        // return title of first non-summary notification or format literal
                        CharSequence groupTitle = titleForGroup(groupKey);
                        boolean ongoing = isGroupOngoing(groupKey);
                        if (groupTitle != null) {
                            if (groupCount > 1) {
                                // show the count of the remaining notifications in the text
                                String countText = "+" + StringUtils.formatNumber(groupCount - 1);
                                // Example: 5 children give "+4", which replaces %d in the summary
                                // format.
                                return new DisplayText(groupTitle, summaryFormat.replace("%d", countText), ongoing);
                            } else {
                                return new DisplayText(groupTitle, null, ongoing);
                            }
                        } else {
                            // no title available: show the count in the title
                            return new DisplayText(singleFormat.replace("%d", StringUtils.formatNumber(groupCount)), null, ongoing);
                        }
                    } else {
                        return new DisplayText(null, null, false);
                    }
                } else {
                    if (!StringUtils.isEmpty(groupKey) && isThresholdReached(countForGroup(groupKey))) {
                        // notification is shown through its group summary
                        return new DisplayText(null, null, false);
                    }
                }
                return new DisplayText(title, text, sn.isOngoing());
            }

            /**
             * Both title and text null tells buildNotifications to skip the notification.
             */
            private static class DisplayText {
                final CharSequence title;
                final CharSequence text;
                final boolean ongoing;

                DisplayText(CharSequence title, CharSequence text, boolean ongoing) {
                    this.title = title;
                    this.text = text;
                    this.ongoing = ongoing;
                }
            }

            /**
             * Per-group facts: whether a summary exists, the child count, the chosen child title
             * and whether that title's child is ongoing.
             */
            private static class GroupState {
                boolean ongoing;
                int count;
                CharSequence title;
                boolean hasSummary;
            }
        }
    }
}
