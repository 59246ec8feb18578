/*
 * Drives a boost button, a progress dial and two message lines from the savings state of either
 * mobile or Wi‑Fi mode and the shared BaseTimer. loadSavingsState reads VpnState, the settings and
 * the timer into fields. updateViewState turns those fields into icon, title, messages, dial
 * progress and a pendingAction. Listeners registered on SHOW call refresh whenever any of those
 * sources change, and HIDE removes them and resets. A tap sets boosting and may first ask the VPN
 * to start, deferring the rest to a later SHOW. Otherwise it animates the dial down and up to
 * full, and onBoostComplete then applies pendingAction, either enabling savings in place or
 * opening ResultActivity. Dial progress feeds two color mappers whose output is pushed to an
 * optional ColorListener.
 */
package com.opera.max.ui.v2.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.BoostInfo;
import com.opera.max.boost.BaseTimer;
import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.PreferenceStore;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.boost.area.BoostAreaListener;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.BoostingListener;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.ui.v2.cards.ReportTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Analytics;
import app.ui.BitUtils;
import com.opera.max.util.BoostLevels;
import com.opera.max.util.ColorMapper;
import com.opera.max.util.DelayedTask;
import app.ui.StringUtils;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.ProtectionState;
import com.opera.max.web.ReportIntents;
import com.opera.max.web.VpnState;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The host drives this view through VisibilityListener SHOW/HIDE actions and asks it about the
 * stop-savings menu item through BoostAreaListener.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SavingsBoostButtonArea extends FrameLayout implements VisibilityListener, BoostAreaListener {

    protected ElasticImageButton button;
    protected TextView primaryMessageView;
    protected TextView secondaryMessageView;
    protected BoostDialView dialView;

    /**
     * Selects the MOBILE_SAVINGS or WIFI_SAVINGS setting, the DataMode and the icons; it is false
     * until setMobileMode is called.
     */
    private boolean mobileMode;
    /**
     * Resource id currently shown in the primary view, or 0 after text was set directly; it lets
     * setMainMessage skip reloading an unchanged string.
     */
    private int mainMessageRes;
    private int extraMessageRes;
    private CharSequence vipLabel;
    /**
     * True only between a SHOW and the next HIDE; refresh does nothing while it is false.
     */
    private boolean attached;
    /**
     * Set when finishBoost handed a VPN start request to the activity; the next SHOW consumes it
     * and may restart the boost.
     */
    private boolean pendingBoostStart;
    private boolean scanAvailable;
    /**
     * False only in mobile mode while PreinstallHandler reports active; then the button scans
     * instead of enabling, no VPN start is requested and the stop menu item stays hidden.
     */
    private boolean boostAllowed;
    /**
     * Passed to timer.addTime on an AddTime boost; reset() sets it back to false.
     */
    private boolean addTimeOnTap;
    /**
     * Cached visibility of the stop-savings item, compared in updateMenu so the options menu is
     * invalidated only on a change.
     */
    private boolean stopMenuVisible;
    /**
     * Both caches start at 0, so a first call with 0 leaves the button untouched.
     */
    private int buttonIconRes;
    private int buttonTitleRes;
    /**
     * Chosen by updateViewState and used by runBoostAnimation, onBoostComplete and getParams to
     * decide what a boost does and what ResultActivity is told.
     */
    private ResultActivity.ResultFormat pendingAction;
    private BaseTimer.TimerLevel savingsLevel;
    /**
     * Map dial progress 0..100 to the start and end colors. updateColorMappers rebuilds them from
     * the level, and runBoostAnimation replaces them with mappers that begin at the current
     * progress.
     */
    private ColorMapper startColorMapper;
    private ColorMapper endColorMapper;
    private ColorListener colorListener;
    /**
     * Whether the primary view currently has the time text appearance, so setMainMessageStyle only
     * reapplies a style on a change.
     */
    private boolean timeStyle;
    private final BoostInfo.BoostMessageStyle timeFormat =
            BoostInfo.BoostMessageStyle.DEFAULT.withTextAppearance(R.style.v2_text_boost_message_primary_time_light);
    private BoostingListener boostingListener;

    public SavingsBoostButtonArea(Context context) {
        super(context);
        init();
    }

    public SavingsBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SavingsBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SavingsBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The order matters. loadSavingsState must set savingsLevel before updateMenu calls
     * savingsLevel.isOn(), and the mappers must exist before the dial can report progress. Child
     * views are only found after the layout is inflated into this frame.
     */
    protected void init() {
        boostAllowed = true;
        loadSavingsState();
        updateMenu(false);
        updateColorMappers();
        addView(inflate(getContext(), R.layout.v2_boost_button, null));
        vipLabel = getVIPLabel();
        button = (ElasticImageButton)findViewById(R.id.v2_boost_button);
        dialView = (BoostDialView)findViewById(R.id.v2_boost_gauge);
        primaryMessageView = (TextView)findViewById(R.id.v2_boost_message_primary);
        secondaryMessageView = (TextView)findViewById(R.id.v2_boost_message_secondary);
        // Every progress step of the dial, including animated ones, recolors through both mappers;
        // setColors only notifies when a color really changes.
        dialView.setProgressChangeListener(new BoostDialView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                setColors(
                        startColorMapper.colorAt(progress),
                        endColorMapper.colorAt(progress));
            }
        });

        // The tap only marks the boost and plays the click animation. The real work starts in
        // onButtonAnimationEnd, and the boosting guard ignores taps while a boost runs.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!boosting) {
                    boosting = true;
                    notifyBoostStarted();
                    button.animateClick();
                }
            }
        });

        button.setButtonAnimatorListener(new ElasticImageButton.ButtonAnimatorListener() {
            @Override
            public void onButtonAnimationEnd() {
                // Checked again because reset() may have cleared boosting while the click
                // animation was still playing.
                if (boosting) {
                    finishBoost();
                }
            }
        });

    }

    /**
     * Builds the secondary-line label from the VIP string with a crown drawable inserted at index
     * 0. The drawable is mutated so that setting its alpha, taken from the alpha channel of a
     * color resource, does not change other users of the same drawable.
     */
    private CharSequence getVIPLabel() {
        Context context = getContext();
        Drawable topDrawable = ContextCompat.getDrawable(context, R.drawable.ic_crown_white_16x16)
                .getConstantState().newDrawable().mutate();
        topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
        topDrawable.setAlpha(Color.alpha(ContextCompat.getColor(context, R.color.v2_white_transparency_60)));
        SpannableStringBuilder sb = new SpannableStringBuilder(context.getString(R.string.v2_opera_max_vip));
        StringUtils.insertDrawable(context, sb, topDrawable, 0);
        return sb;
    }

    /**
     * Reloads the state and mappers for the newly chosen settings key and, in mobile mode,
     * re-evaluates boostAllowed; the views only change on the next refresh.
     */
    public void setMobileMode(boolean mobileMode) {
        this.mobileMode = mobileMode;
        boostAllowed = !mobileMode || !PreinstallHandler.isActive();
        loadSavingsState();
        updateColorMappers();
        primaryMessageView.setMaxLines(1);
        secondaryMessageView.setMaxLines(2);
    }

    /**
     * True from the start of a boost until reset(). It blocks new boosts and refreshes, and every
     * delayed callback checks it so late callbacks after a reset do nothing.
     */
    private boolean boosting;
    /**
     * Skips the click animation: startBoost(0) goes straight to finishBoost. The addTime choice is
     * handed to BaseTimer.addTime and cleared by reset().
     */
    public void boostWithAddTime(boolean addTime) {
        if (!boosting) {
            addTimeOnTap = addTime;
            startBoost(0L);
        }
    }

    /**
     * Starts a boost without the click animation. onAction uses it with a 1000 ms delay to resume
     * a boost deferred for the VPN.
     */
    private void startBoost(long delay) {
        if (!boosting) {
            boosting = true;
            notifyBoostStarted();
            finishBoostAfter(delay);
        }
    }

    public void setColorListener(ColorListener listener) {
        this.colorListener = listener;
    }

    /**
     * Last colors produced by the mappers; both stay 0 until the dial first reports progress.
     */
    private int color = 0;
    private int darkColor = 0;

    public int getColor() {
        return color;
    }

    public int getDarkColor() {
        return darkColor;
    }

    /**
     * Returns true only when a start request was handed to the hosting WebBase.BaseActivity for
     * the current DataMode. The user-disconnected flag is cleared first and restored only in the
     * state-0 branch. In the flag-4 branch, or when the activity is not a BaseActivity, it returns
     * false and the caller animates at once.
     */
    private boolean requestVpnPermission() {
        Context context = getContext();
        boolean autoOnDisabled = SettingsFacade.isDisconnectedByUser(context);
        if (autoOnDisabled) {
            SettingsFacade.setDisconnectedByUser(context, false);
        }
        VpnStateManager.initialize();
        boolean requestedPermission;
        VpnState state = VpnState.getInstance(context);
        int state2 = state.getState();

        if (state2 == 0) {
            requestedPermission = false;
            if (autoOnDisabled) {
                SettingsFacade.setDisconnectedByUser(context, true);
            }
        } else if (BitUtils.hasFlag(state2, 4)) {
            requestedPermission = false;
        } else {
            requestedPermission = false;
            Activity activity = ActivityTransitions.getActivity(context);
            if (activity != null && activity instanceof WebBase.BaseActivity) {
                WebBase.BaseActivity baseActivity = (WebBase.BaseActivity)activity;
                DataMode mode = mobileMode ? DataMode.Mobile : DataMode.Wifi;
                state.requestStart(baseActivity, baseActivity, mode);
                requestedPermission = true;
            }
        }
        return requestedPermission;
    }

    /**
     * A delay of zero or less finishes synchronously. Otherwise the Runnable is posted on a
     * Handler for the calling thread's Looper and is dropped if boosting was cleared meanwhile.
     */
    private void finishBoostAfter(long delay) {
        if (delay <= 0) {
            finishBoost();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (boosting) {
                        finishBoost();
                    }
                }
            }, delay);
        }
    }

    /**
     * When the VPN start was requested, boosting stays true and the animation is skipped. Only a
     * HIDE in between, through reset(), lets the startBoost(1000) on the next SHOW pass its guard.
     */
    protected void finishBoost() {
        if (boostAllowed && requestVpnPermission()) {
            pendingBoostStart = true;
        } else {
            runBoostAnimation();
        }
    }

    /**
     * Clears boosting and tells the BoostingListener, drops the add-time choice and the
     * launch-context tag, and reloads state. It leaves views and running animations untouched.
     */
    protected void reset() {
        loadSavingsState();
        updateColorMappers();
        boosting = false;
        notifyBoostEnded();
        addTimeOnTap = false;
        setTag(R.id.launch_context, null);
    }

    private static BaseTimer getTimer() {
        return BoostTimerManager.getInstance().getTimer();
    }

    protected void runBoostAnimation() {
        getTimer();
        // Reports the launch parameters, including the current pendingAction, before the progress
        // message replaces the prompt.
        ReportTracker.report(getContext(), getParams());

        if (pendingAction == ResultActivity.ResultFormat.Enable) {
            setMainMessage(R.string.v2_turning_on_savings_progress);
        } else if (pendingAction == ResultActivity.ResultFormat.AddTime) {
            setMainMessage(R.string.v2_adding_time_progress);
        } else {
            setMainMessage(R.string.v2_scan_savings_progress);
        }
        setExtraMessage(0);
        trackAnalytics();

        // For Enable and AddTime, the mappers are rebuilt to start at the current dial progress,
        // so the colors continue from where the dial stands instead of jumping.
        if (pendingAction == ResultActivity.ResultFormat.AddTime || pendingAction == ResultActivity.ResultFormat.Enable) {
            int losingProgress = dialView.getProgress();
            BaseTimer.TimerLevel level = savingsDisabled ? BaseTimer.TimerLevel.OFF : savingsLevel;

            startColorMapper = BoostLevels.createColorMapperFrom(losingProgress, level, false);
            endColorMapper = BoostLevels.createColorMapperFrom(losingProgress, level, true);
        }

        // Dial and button vanish over 200 ms; resetAnimations or the pop-back in animateToFull
        // later restores the button's scale.
        dialView.fadeOut(200);
        button.animate().scaleX(0f).scaleY(0f).setDuration(200).start();

        if (hasProgress()) {
            animateProgressDown();
        } else {
            animateToFull();
        }
    }

    private void updateColorMappers() {

        BaseTimer.TimerLevel level = savingsDisabled ? BaseTimer.TimerLevel.OFF : savingsLevel;
        startColorMapper = BoostLevels.createColorMapper(level, false);
        endColorMapper = BoostLevels.createColorMapper(level, true);
    }

    protected boolean hasProgress() {
        return dialView.getProgress() > 0;
    }

    /**
     * The drain takes time in proportion to the progress, 1000 ms for a full dial, using integer
     * math. For example, progress 60 gives 5*200*60/100 = 600 ms. It then fills the dial.
     */
    private void animateProgressDown() {
        int progress = dialView.getProgress();
        long duration = (5 * 200 * progress) / 100;
        dialView.animateProgress(0, 0, duration, new BoostDialView.AnimationListener() {
            @Override
            public void onAnimationDone() {
                animateToFull();
            }
        });
    }

    /**
     * Fills the dial to 100 over 2000 ms, waits 200 ms, then either pops the button back with an
     * overshoot before completing (in-place enable) or completes at once. Every step checks
     * boosting, so a reset stops the chain.
     */
    private void animateToFull() {
        if (boosting) {
            dialView.animateProgress(100, 0, 10 * 200, new BoostDialView.AnimationListener() {
                @Override
                public void onAnimationDone() {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boosting) {
                                if (canStartSavings()) {
                                    dialView.fadeIn(200);
                                    button.animate()
                                            .scaleX(1f).scaleY(1f).setDuration(350)
                                            .setInterpolator(new OvershootInterpolator(1.5f))
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // A ViewPropertyAnimator keeps its interpolator and
                                                    // listener, so both are cleared to keep later button
                                                    // animations from reusing them.
                                                    button.animate()
                                                            .setInterpolator(null)
                                                            .setListener(null);
                                                    if (boosting) {
                                                        onBoostComplete();
                                                    }
                                                }
                                            })
                                            .start();
                                } else {
                                    onBoostComplete();
                                }
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Sends the mode and, when a caller set the launch_context tag, its string; reset() clears the
     * tag after each boost.
     */
    private void trackAnalytics() {
        Map<Analytics.TrackingKey, String> values = new HashMap<>();
        values.put(Analytics.TrackingKey.MODE, mobileMode ? "MOBILE" : "WIFI");
        if (getTag(R.id.launch_context) != null) {
            values.put(Analytics.TrackingKey.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }
        Analytics.trackEvent(getContext(), Analytics.AnalyticsEvent.BOOST_SAVINGS, values,
                Analytics.DEFAULT_TARGETS);
    }

    /**
     * True only for the in-place enable path: protection is enabled, the action is Enable and the
     * timer level is not OFF.
     */
    private boolean canStartSavings() {
        return scanAvailable && pendingAction == ResultActivity.ResultFormat.Enable &&
                savingsLevel != BaseTimer.TimerLevel.OFF;
    }

    /**
     * The in-place path turns savings on, for both modes on the very first enable and otherwise
     * for this mode, then resets and refreshes. The other path changes the timer and opens
     * ResultActivity without clearing boosting, which is left to the reset on HIDE.
     */
    protected void onBoostComplete() {
        if (boostAllowed) {
            SettingsFacade.setDisconnectedByUser(getContext(), false);
        }
        if (canStartSavings()) {
            AppSettings savingsManager = SettingsFacade.getSettings();
            if (savingsManager.firstEnablePending.get()) {
                SettingsFacade.setMobileSavings(true);
                SettingsFacade.setWifiSavings(true);
                savingsManager.firstEnablePending.set(false);
            } else {
                savingsManager.setSetting(
                        mobileMode ? AppSettings.SettingKey.MOBILE_SAVINGS :
                                AppSettings.SettingKey.WIFI_SAVINGS, true);
            }

            reset();
            resetAnimations();
            refreshState();
        } else {
            long delay = 0;

            // Delay trace: if a bonus is pending, the duration becomes 90 days and the delay
            // equals that duration for AddTime or 0 for Enable. Otherwise Enable sets Optimal mode
            // with delay 0, and AddTime uses the value returned by addTime.
            if (pendingAction == ResultActivity.ResultFormat.AddTime || pendingAction == ResultActivity.ResultFormat.Enable) {
                BaseTimer timer = getTimer();

                if (PreferenceStore.getSavingsManager().bonusTimePending.get()) {
                    // 90 days in milliseconds
                    timer.setDuration(7776000000L);
                    PreferenceStore.getSavingsManager().bonusTimePending.set(false);
                    delay = pendingAction == ResultActivity.ResultFormat.AddTime ? timer.getDuration() : 0;
                } else if (pendingAction == ResultActivity.ResultFormat.Enable) {
                    timer.setMode(BaseTimer.RefillMode.Optimal);
                } else if (pendingAction == ResultActivity.ResultFormat.AddTime) {
                    delay = timer.addTime(addTimeOnTap);
                }
                if (boostAllowed) {
                    AppSettings savingsManager = SettingsFacade.getSettings();

                    if (savingsManager.firstEnablePending.get()) {
                        SettingsFacade.setMobileSavings(true);
                        SettingsFacade.setWifiSavings(true);
                        savingsManager.firstEnablePending.set(false);
                    } else {
                        savingsManager.setSetting(
                                mobileMode ? AppSettings.SettingKey.MOBILE_SAVINGS :
                                        AppSettings.SettingKey.WIFI_SAVINGS, true);
                    }
                }
            } else if (pendingAction == ResultActivity.ResultFormat.ScanOnState) {
                BaseTimer timer = getTimer();
                timer.setMode(BaseTimer.RefillMode.Max);
            }

            ResultActivity.start2(getContext(), getParams(), delay);
        }
    }

    /**
     * When the view becomes visible with a pulse still pending, the pulse countdown is restarted
     * at 1000 ms before the visibility change is applied.
     */
    @Override
    public void setVisibility(int visibility) {
        if (hideScheduled && visibility == VISIBLE && getVisibility() != VISIBLE) {
            cancelHide();
            scheduleHide(1000);
        }

        super.setVisibility(visibility);
    }

    /**
     * The listener is optional and hears only real changes, so repeated progress values with the
     * same colors cost nothing.
     */
    protected void setColors(int color, int darkColor) {
        if (this.color != color || this.darkColor != darkColor) {
            this.color = color;
            this.darkColor = darkColor;
            if (colorListener != null) {
                colorListener.onColorChanged(color, darkColor);
            }
        }
    }

    /**
     * True when VpnState reports active or when this mode's savings setting is off; either one
     * puts the UI in the savings-off branch.
     */
    private boolean savingsDisabled;

    private void refreshState() {
        refresh(false);
    }

    /**
     * Skipped while detached or boosting, so listener callbacks never overwrite a running boost
     * animation. forceScheduleHide is true only on SHOW, where it shortens the first pulse delay
     * to 1000 ms.
     */
    private void refresh(boolean forceScheduleHide) {
        if (attached && !boosting) {
            loadSavingsState();
            updateColorMappers();
            updateViewState();
            scheduleHideDelayed(forceScheduleHide);
            updateMenu(true);
        }
    }

    /**
     * Must run before updateColorMappers, updateViewState and updateMenu, which all read the
     * fields it sets.
     */
    private void loadSavingsState() {
        VpnState vpnState = VpnState.getInstance(getContext());
        boolean vpnActive = vpnState.isActive();
        boolean vpnOff = !SettingsFacade.getSettings().getSetting(mobileMode ? AppSettings.SettingKey.MOBILE_SAVINGS : AppSettings.SettingKey.WIFI_SAVINGS);
        savingsDisabled = vpnActive || vpnOff;
        scanAvailable = ProtectionState.getInstance().isEnabled();
        savingsLevel = getTimer().getLevel();
    }

    /**
     * Resolves four cases in priority order: savings disabled, level OFF, time can be added, and
     * otherwise scan. Progress is the rounded remaining share; for example, 30 of 120 minutes
     * gives round(25.0) = 25. It stays 0 when savings are disabled or the level is OFF.
     */
    private void updateViewState() {
        int progress = 0;
        BaseTimer timer = getTimer();

        if (!savingsDisabled && savingsLevel != BaseTimer.TimerLevel.OFF) {
            progress = Math.round(100.0f * timer.getRemainingTime() / timer.getDuration());
        }

        dialView.setProgress(progress);
        // Click listeners are cleared each time, and only the add-time and scan cases attach the
        // VIP listener again when VIP is enabled.
        primaryMessageView.setOnClickListener(null);
        secondaryMessageView.setOnClickListener(null);

        if (savingsDisabled) {
            setButtonIcon(mobileMode ? R.drawable.ic_boost_mobile_white_64 : R.drawable.ic_boost_wifi_white_64x64);
            setButtonTitle(boostAllowed ? R.string.v2_start_saving : R.string.v2_label_see_savings);
            // Without boostAllowed, a tap on the off state only scans (ScanOffState) instead of
            // enabling.
            pendingAction = boostAllowed ?
                    ResultActivity.ResultFormat.Enable : ResultActivity.ResultFormat.ScanOffState;
            setMainMessage(R.string.v2_savings_off_upper_case);
            setExtraMessage(boostAllowed ?
                    R.string.v2_touch_to_turn_on_savings : R.string.v2_touch_to_scan_savings);
        } else if (savingsLevel == BaseTimer.TimerLevel.OFF) {
            setButtonIcon(mobileMode ? R.drawable.ic_boost_mobile_white_64 : R.drawable.ic_boost_wifi_white_64x64);
            setButtonTitle(R.string.v2_start_saving);
            pendingAction = ResultActivity.ResultFormat.Enable;
            setMainMessage(R.string.v2_savings_off_upper_case);
            setExtraMessage(R.string.v2_touch_to_turn_on_savings);
        } else if (timer.canAddTime(false)) {
            setButtonIcon(R.drawable.ic_add_64x64);
            setButtonTitle(R.string.v2_add_time);
            pendingAction = ResultActivity.ResultFormat.AddTime;

            if (ActivityTransitions.isVipEnabled(getContext())) {
                primaryMessageView.setOnClickListener(vipClickListener);
                secondaryMessageView.setOnClickListener(vipClickListener);
            }

            BoostInfo.BoostMessage message = timer.formatRemainingTime(timeFormat);

            if (message != null) {
                setMainMessage(message.text, true);
                // Schedules a refresh after the message's refreshDelay so the shown remaining time
                // keeps counting.
                refreshTimer.schedule(message.refreshDelay);

                if (savingsLevel == BaseTimer.TimerLevel.HIGH) {
                    setExtraMessage(R.string.v2_savings_on_upper_case);
                } else {
                    setExtraMessage(R.string.v2_touch_to_add_time);
                }
            } else {
                setMainMessage(R.string.v2_savings_on_upper_case);
                setExtraMessage(0);
            }
        } else {
            setButtonIcon(mobileMode ? R.drawable.ic_boost_mobile_white_64 : R.drawable.ic_boost_wifi_white_64x64);
            setButtonTitle(R.string.v2_label_see_savings);
            pendingAction = ResultActivity.ResultFormat.ScanOnState;

            if (ActivityTransitions.isVipEnabled(getContext())) {
                primaryMessageView.setOnClickListener(vipClickListener);
                secondaryMessageView.setOnClickListener(vipClickListener);
            }

            // Remaining time is only formatted while the timer runs; otherwise the label shows
            // either the VIP label or a scan prompt.
            BoostInfo.BoostMessage message = timer.isRunning() ?
                    timer.formatRemainingTime(timeFormat) : null;

            if (message != null) {
                setMainMessage(message.text, true);
                refreshTimer.schedule(message.refreshDelay);

                if (savingsLevel == BaseTimer.TimerLevel.HIGH) {
                    setExtraMessage(R.string.v2_savings_on_upper_case);
                } else {
                    setExtraMessage(R.string.v2_remaining_time_lower_case);
                }
            } else {
                setMainMessage(R.string.v2_savings_on_upper_case);

                if (scanAvailable) {
                    setExtraMessage(vipLabel);
                } else {
                    setExtraMessage(R.string.v2_touch_to_scan_savings);
                }
            }
        }
    }

    private final View.OnClickListener vipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            context.startActivity(ReportIntents.createVipIntent(context));
        }
    };

    /**
     * The stop item is wanted when the level is on and savings are not disabled. The options menu
     * is invalidated only when that changes, a refresh forced it and the view is visible; init
     * passes false and only sets the cache.
     */
    private void updateMenu(boolean forceInvalidate) {
        boolean visible = savingsLevel.isOn() && !savingsDisabled;

        if (visible != stopMenuVisible) {
            stopMenuVisible = visible;

            if (forceInvalidate && getVisibility() == VISIBLE) {
                Activity activity = ActivityTransitions.getActivity(getContext());
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Reloads the drawable only when the id changes; an id of 0 clears the icon.
     */
    private void setButtonIcon(int iconRes) {
        if (buttonIconRes != iconRes) {
            buttonIconRes = iconRes;
            button.setIcon(iconRes == 0 ? null : ContextCompat.getDrawable(getContext(), iconRes));
        }
    }

    private void setButtonTitle(int titleRes) {
        if (buttonTitleRes != titleRes) {
            buttonTitleRes = titleRes;
            button.setTitle(titleRes == 0 ? null : getContext().getString(titleRes));
        }
    }

    private void setMainMessageStyle(boolean isTime) {
        if (isTime != timeStyle) {
            timeStyle = isTime;
            @StyleRes int textStyle = isTime ? R.style.v2_text_boost_message_primary_time :
                    R.style.v2_text_boost_message_primary;
            TextViewCompat.setTextAppearance(primaryMessageView, textStyle);
        }
    }

    /**
     * Text set this way uses the normal, non-time style.
     */
    private void setMainMessage(CharSequence message) {
        setMainMessage(message, false);
    }

    /**
     * Sets mainMessageRes to 0 so a later resource call with the previously shown id is not
     * skipped.
     */
    private void setMainMessage(CharSequence message, boolean isTime) {
        mainMessageRes = 0;
        setMainMessageStyle(isTime);
        primaryMessageView.setText(message);
    }

    /**
     * A messageRes of 0 is always applied and clears the text; any other id is applied only when
     * it differs from the shown one.
     */
    private void setMainMessage(@StringRes int messageRes) {
        setMainMessageStyle(false);
        if (mainMessageRes != messageRes || messageRes == 0) {
            mainMessageRes = messageRes;
            primaryMessageView.setText(messageRes == 0 ? null : getContext().getString(messageRes));
        }
    }

    private void setExtraMessage(@StringRes int messageRes) {
        if (extraMessageRes != messageRes || messageRes == 0) {
            extraMessageRes = messageRes;
            secondaryMessageView.setText(messageRes == 0 ? null : getContext().getString(messageRes));
        }
    }

    /**
     * Sets extraMessageRes to 0 for the same reason as in the text form of setMainMessage.
     */
    private void setExtraMessage(CharSequence message) {
        extraMessageRes = 0;
        secondaryMessageView.setText(message);
    }

    /**
     * Mirrors whether hideTimer is pending. Because scheduleHide ignores calls while it is
     * pending, the earlier deadline wins.
     */
    private boolean hideScheduled;

    /**
     * LOW, OFF or disabled savings pulse after 2000 ms and MEDIUM after 4000 ms, or 1000 ms for
     * both when minDelay is set. Any other level gives 0, which cancels the pulse, so HIGH never
     * pulses.
     */
    private void scheduleHideDelayed(boolean minDelay) {
        long delay;
        if (savingsDisabled || savingsLevel == BaseTimer.TimerLevel.OFF || savingsLevel == BaseTimer.TimerLevel.LOW) {
            delay = minDelay ? 1000 : 2000;
        } else if (savingsLevel == BaseTimer.TimerLevel.MEDIUM) {
            delay = minDelay ? 1000 : 4000;
        } else {
            delay = 0;
        }

        scheduleHideOrCancel(delay);
    }

    private void scheduleHideOrCancel(long delay) {
        if (delay > 0) {
            scheduleHide(delay);
        } else {
            cancelHide();
        }
    }

    /**
     * Pulses the button and schedules itself again, which gives a repeating pulse while not
     * boosting that stops once the level no longer calls for it.
     */
    private final DelayedTask hideTimer = new DelayedTask() {
        @Override
        protected void runTask() {
            hideScheduled = false;
            if (!boosting) {
                button.pulse();
                scheduleHideDelayed(false);
            }
        }
    };

    private void scheduleHide(long delay) {
        if (!hideScheduled) {
            hideScheduled = true;
            hideTimer.schedule(delay);
        }
    }

    private void cancelHide() {
        if (hideScheduled) {
            hideScheduled = false;
            hideTimer.cancel();
        }
    }

    /**
     * Scheduled by updateViewState with the refreshDelay of the formatted message, to redraw the
     * remaining time.
     */
    private final DelayedTask refreshTimer = new DelayedTask() {
        @Override
        protected void runTask() {
            refreshState();
        }
    };

    /**
     * This listener and the next two are added on SHOW and removed on HIDE, and all of them go
     * through refreshState, so they are ignored during a boost.
     */
    private final VpnState.VpnStateListener vpnStateListener = new VpnState.VpnStateListener() {
        @Override
        public void onVpnStateChanged() {
            refreshState();
        }
    };

    private final AppSettings.SettingsListener savingsStateListener =
            new AppSettings.SettingsListenerAdapter() {
                @Override
                public void onSettingChanged(AppSettings.SettingKey setting, boolean on) {
                    // Only the key for the current mode matters; changes to the other mode's
                    // setting are ignored.
                    if ((mobileMode && setting == AppSettings.SettingKey.MOBILE_SAVINGS) ||
                            (!mobileMode && setting == AppSettings.SettingKey.WIFI_SAVINGS)) {

                        refreshState();
                    }
                }
            };

    private final BaseTimer.TimerListener boostTimerListener =
            new BaseTimer.TimerListener() {
                @Override
                public void onTimerChanged(BaseTimer source) {
                    refreshState();
                }
            };

    /**
     * SHOW marks the view attached, clears leftover animations, may resume a boost deferred by
     * finishBoost when VpnState is not active, registers the listeners and refreshes with the
     * short first pulse. HIDE reverses this: it resets, cancels both timers and removes the
     * listeners.
     */
    @Override
    public void onAction(VisibilityListener.Action change) {
        VpnState vpnState = VpnState.getInstance(getContext());
        ConnectivityMonitor.getInstance(getContext());

        switch (change) {
            case SHOW:
                attached = true;
                resetAnimations();

                if (pendingBoostStart) {
                    pendingBoostStart = false;
                    if (!VpnState.getInstance(getContext()).isActive()) {
                        startBoost(1000);
                    }
                }

                getTimer().addListener(boostTimerListener);
                vpnState.addListener(vpnStateListener);
                SettingsFacade.getSettings().addListener(savingsStateListener);
                refresh(true);
                break;
            case HIDE:
                attached = false;
                reset();
                cancelHide();
                refreshTimer.cancel();
                SettingsFacade.getSettings().removeListener(savingsStateListener);
                vpnState.removeListener(vpnStateListener);
                getTimer().removeListener(boostTimerListener);
                break;
        }
    }

    /**
     * Bundles the timer category, the mode and the current pendingAction; the same values go to
     * the report and to ResultActivity.
     */
    private ResultActivity.LaunchParams getParams() {
        BaseTimer timer = getTimer();
        return new ResultActivity.LaunchParams(timer.getCategory(),
                mobileMode ? DataMode.Mobile : DataMode.Wifi,
                pendingAction);
    }

    /**
     * Shows only the stop-savings item, and only when updateMenu found savings on and boostAllowed
     * is true, with a red icon matching the mode.
     */
    @Override
    public boolean prepareMenuItem(MenuItem item) {
        boolean visible = false;
        if (item.getItemId() == R.id.v2_menu_stop_savings && stopMenuVisible && boostAllowed) {
            item.setIcon(mobileMode ? R.drawable.ic_leaf_off_red_24 : R.drawable.ic_wifi_off_red_24);
            visible = true;
        }
        return visible;
    }

    /**
     * Turns off only this mode's savings setting; the settings listener then refreshes the view
     * into the off state.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.v2_menu_stop_savings) {
            SettingsFacade.getSettings().setSetting(mobileMode ? AppSettings.SettingKey.MOBILE_SAVINGS : AppSettings.SettingKey.WIFI_SAVINGS, false);
            Activity activity = ActivityTransitions.getActivity(getContext());
            Analytics.logEvent(activity, mobileMode ?
                    Analytics.AnalyticsEvent.BOOST_DISABLE_MOBILE_SAVINGS :
                    Analytics.AnalyticsEvent.BOOST_DISABLE_WIFI_SAVINGS);
            handled = true;
        }

        return handled;
    }

    /**
     * Hides the needle and returns the button to full scale after runBoostAnimation shrank it to
     * 0, cancelling any animation still running.
     */
    private void resetAnimations() {
        dialView.setShowNeedle(false);
        button.clearAnimation();
        button.animate().cancel();
        button.setScaleX(1);
        button.setScaleY(1);
    }

    public void setBoostingListener(BoostingListener boostingListener) {
        this.boostingListener = boostingListener;
    }

    /**
     * Both notifications are skipped when no BoostingListener is set.
     */
    private void notifyBoostStarted() {
        if (boostingListener != null) {
            boostingListener.onBoostingStarted();
        }
    }

    private void notifyBoostEnded() {
        if (boostingListener != null) {
            boostingListener.onBoostingEnded();
        }
    }
}
