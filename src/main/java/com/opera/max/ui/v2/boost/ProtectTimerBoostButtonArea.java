/*
 * Drives a privacy-protection boost button, its dial gauge and two message lines, and runs the
 * boost flow from tap to result screen. While the view is shown, listeners on VPN state, data plan
 * state and the boost timer call refresh, which reloads state, picks a reportState with a matching
 * icon, title and messages, schedules attention animations and updates the stop-protection menu
 * item; nothing refreshes while detached or boosting. A tap or startBoost sets boosting, then
 * finishBoost either opens the VPN preparation prompt and waits for the next SHOW, or runs
 * performBoost, whose dial animations end in onBoostComplete. Dial colors follow progress and go
 * to an optional ColorListener.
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
import com.opera.max.boost.BoostInfo.BoostMessage;
import com.opera.max.boost.BoostInfo.BoostMessageStyle;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BaseTimer.TimerLevel;
import com.opera.max.boost.BaseTimer.RefillMode;
import com.opera.max.boost.BaseTimer.TimerListener;
import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.boost.ResultActivity.AdPosition;
import com.opera.max.ui.v2.boost.ResultActivity.LaunchParams;
import com.opera.max.ui.v2.boost.ResultActivity.ResultFormat;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.BoostingListener;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.ui.v2.cards.ReportTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Analytics;
import com.opera.max.util.Analytics.AnalyticsEvent;
import com.opera.max.util.Analytics.TrackingKey;
import com.opera.max.util.AppSettings2;
import com.opera.max.util.AppSettings2.TextKey;
import app.ui.BitUtils;
import com.opera.max.util.BoostLevels;
import com.opera.max.util.ColorMapper;
import com.opera.max.util.DelayedTask;
import app.ui.StringUtils;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataPlanState;
import com.opera.max.web.DataPlanState.DataPlanStateAdapter;
import com.opera.max.web.DataPlanState.DataPlanStateListener;
import com.opera.max.web.DataPlanState.NetworkType;
import com.opera.max.web.ProtectionState;
import com.opera.max.web.ReportIntents;
import com.opera.max.web.VpnPrompt;
import com.opera.max.web.VpnState;
import com.opera.max.web.VpnState.VpnStateListener;
import com.opera.max.web.VpnStateManager;

import java.util.HashMap;
import java.util.Map;

public class ProtectTimerBoostButtonArea extends FrameLayout implements
        VisibilityListener,
        BoostArea.BoostAreaListener {


    /**
     * Repeats the button's attention animation: each run clears hideScheduled, plays the animation
     * and reschedules itself through scheduleHide, so it keeps firing until a boost starts, the
     * view hides or the state needs no hint.
     */
    private final DelayedTask hideTask = new DelayedTask() {
        @Override
        protected void runTask() {
            hideScheduled = false;
            if (!boosting) {
                boostButton.playAttentionAnimation();
                scheduleHide(false);
            }
        }
    };
    /**
     * Scheduled with a time message's refreshDelay so the remaining-time text is rebuilt when it
     * goes stale.
     */
    private final DelayedTask stopTask = new DelayedTask() {
        @Override
        protected void runTask() {
            refresh();
        }
    };
    /**
     * This listener and the two below only call refresh, which does nothing while the view is
     * detached or a boost is running.
     */
    private final VpnStateListener vpnListener = new VpnStateListener() {
        @Override
        public void onVpnStateChanged() {
            refresh();
        }
    };
    private final TimerListener timerListener = new TimerListener() {
        @Override
        public void onTimerChanged(BaseTimer boostTimer) {
            refresh();
        }
    };
    private final DataPlanStateListener dataPlanListener = new DataPlanStateAdapter() {
        @Override
        public void onEnabledChanged(boolean enabled) {
            refresh();
        }

        @Override
        public void onMobileEnabledChanged(boolean enabled) {
            refresh();
        }
    };
    /**
     * Set on both message views only when a risk message is shown in the scan-only, protection-off
     * state.
     */
    private final OnClickListener openPrivacyClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppSettings2.getInstance().showPrivacyInfo(v.getContext());
        }
    };
    /**
     * Set on both message views only when protection is active and ActivityTransitions reports
     * that the report is supported.
     */
    private final OnClickListener openVpnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            context.startActivity(ReportIntents.getPrivacyReportIntent(context));
        }
    };

    protected BoostDialView dialView;
    protected ElasticImageButton boostButton;
    protected TextView mainMessageView;
    protected TextView extraMessageView;
    private ColorListener colorListener;
    /**
     * Last colors pushed to colorListener; setColors compares against them so the listener hears
     * only real changes.
     */
    private int lightColor = 0;
    private int darkColor = 0;
    /**
     * Resource ids last applied to the button and messages, cached to skip repeat work; 0 means
     * the view currently shows no resource or shows a text set directly.
     */
    private int buttonIconRes;
    private int buttonTitleRes;
    private int mainMessageRes;
    private int extraMessageRes;
    /**
     * Which result the next boost produces; chosen in updateMessages and read by performBoost,
     * onBoostComplete and getReportParams.
     */
    private ResultFormat reportState;
    /**
     * True between the SHOW and HIDE actions; refresh is ignored while false.
     */
    private boolean attached;
    private boolean dataPlanEnabled;
    private boolean vpnReady;
    private boolean protectionEnabled;
    /**
     * True from the start of a boost until resetState; guards against starting twice and stops
     * refresh from overwriting the boost progress messages.
     */
    private boolean boosting;
    /**
     * Set when finishBoost opened the VPN prompt; the next SHOW restarts the boost if the VPN no
     * longer needs preparation.
     */
    private boolean pendingBoost;
    private boolean hideScheduled;
    private boolean primaryStyleTime;
    /**
     * Passed to the timer when building time messages so they use the light primary time style.
     */
    private final BoostMessageStyle messageStyle = BoostMessageStyle.DEFAULT
            .withPrimaryStyle(R.style.v2_text_boost_message_primary_time_light);
    /**
     * Forwarded to timer.addTime when an AddTime boost completes; cleared by resetState.
     */
    private boolean addTimeFlag;
    /**
     * Selects AdPosition.Top instead of Normal for the result screen; cleared by resetState.
     */
    private boolean topReport;
    private TimerLevel boostLevel;
    /**
     * Map dial progress (0 to 100) to the light and dark colors sent through setColors.
     */
    private ColorMapper lightColorSet;
    private ColorMapper darkColorSet;
    private CharSequence vipLabel;
    /**
     * Cached inputs for the stop-protection menu item; updateOptionsMenu invalidates the menu only
     * when one of them changes.
     */
    private boolean menuStopEnabled;
    private boolean mobileConnected;
    private BoostingListener boostingListener;

    /**
     * Every constructor ends in initViews, so the child views and listeners exist whichever one
     * the framework uses.
     */
    public ProtectTimerBoostButtonArea(Context context) {
        super(context);
        initViews();
    }

    public ProtectTimerBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProtectTimerBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop on, hence the
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProtectTimerBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    protected void initViews() {
        // loadState must run before refreshLevels and updateOptionsMenu because both read
        // boostLevel, which is null until loaded; passing false keeps the menu from being
        // invalidated before any layout exists.
        loadState();
        refreshLevels();
        updateOptionsMenu(false);

        addView(inflate(getContext(), R.layout.v2_boost_button, null));

        // Built once and reused as the extra message when protection is enabled but the timer has
        // no time message.
        vipLabel = getVIPLabel();

        boostButton = (ElasticImageButton) findViewById(R.id.v2_boost_button);
        dialView = (BoostDialView) findViewById(R.id.v2_boost_gauge);

        mainMessageView = (TextView) findViewById(R.id.v2_boost_message_primary);
        extraMessageView = (TextView) findViewById(R.id.v2_boost_message_secondary);
        mainMessageView.setMaxLines(1);
        extraMessageView.setMaxLines(2);

        // Each dial progress step looks up both color sets, so colors track the needle during
        // boost animations.
        dialView.setProgressChangeListener(new BoostDialView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                setColors(
                        lightColorSet.getColor(progress),
                        darkColorSet.getColor(progress));
            }
        });

        // A tap starts a boost only once: boosting is set here, and the rest of the flow waits for
        // the press animation to finish.
        boostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!boosting) {
                    boosting = true;
                    notifyBoostStart();
                    boostButton.playPressAnimation();
                }
            }
        });
        boostButton.setButtonAnimatorListener(new ElasticImageButton.ButtonAnimatorListener() {
            @Override
            public void onAnimationFinished() {
                // The press animation also ends on attention animations, so finishBoost is reached
                // only when a boost was started.
                if (boosting)
                    finishBoost();
            }
        });
    }

    private CharSequence getVIPLabel() {
        Context context = getContext();

        // The drawable is copied through its constant state and mutated so the alpha change stays
        // on this copy and does not alter other users of the same resource.
        Drawable vipDrawable = ContextCompat.getDrawable(context, R.drawable.ic_crown_white_16x16).getConstantState().newDrawable().mutate();
        vipDrawable.setBounds(0, 0, vipDrawable.getIntrinsicWidth(), vipDrawable.getIntrinsicHeight());
        // Uses only the alpha channel of the 60 percent white color, keeping the icon's own color.
        vipDrawable.setAlpha(Color.alpha(ContextCompat.getColor(context, R.color.v2_white_transparency_60)));

        SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.v2_opera_max_vip));
        // Puts the crown before the label text at index 0.
        StringUtils.insertDrawable(context, builder, vipDrawable, 0);

        return builder;
    }


    /**
     * Programmatic entry point for a boost; ignored while one is running, and stores the flags
     * that onBoostComplete and getReportParams read later.
     */
    public void startBoost(boolean addTime, boolean topReport) {
        if (!boosting) {
            this.addTimeFlag = addTime;
            this.topReport = topReport;
            startBoostAfter(0);
        }
    }

    /**
     * Same start as a button tap but without the press animation; delay postpones finishBoost, for
     * example 1000 ms after returning from the VPN prompt.
     */
    private void startBoostAfter(final long delay) {
        if (!boosting) {
            boosting = true;
            notifyBoostStart();
            finishBoostAfter(delay);
        }
    }

    public void setColorListener(ColorListener colorListener) {
        this.colorListener = colorListener;
    }

    public int getColor() {
        return lightColor;
    }

    public int getDarkColor() {
        return darkColor;
    }

    /**
     * Returns true only when it asked the current activity to prepare the VPN, meaning the boost
     * must wait for that activity's callback. The disconnected-by-user flag is cleared first and
     * put back only when the prepare status is 0; when status has flag 4 set or the activity is
     * not a VpnPrompt.BaseActivity, no prompt opens and the boost continues at once.
     */
    private boolean tryOpenVpnPrompt() {
        Context context = getContext();
        boolean scanOnBoot = SettingsFacade.isDisconnectedByUser(context);
        if (scanOnBoot)
            SettingsFacade.setDisconnectedByUser(context, false);

        VpnStateManager.initialize();

        VpnState vpnState = VpnState.getInstance(context);
        int result = vpnState.getPrepareStatus();

        boolean startResult = false;

        if (result == 0) {
            if (scanOnBoot)
                SettingsFacade.setDisconnectedByUser(context, true);
            startResult = false;
        } else if (BitUtils.hasFlag(result, 4)) {
            startResult = false;
        } else {
            Activity baseActivity = ActivityTransitions.getActivity(context);
            if (baseActivity == null || !(baseActivity instanceof VpnPrompt.BaseActivity)) {
                startResult = false;
            } else {
                VpnPrompt.BaseActivity activity = (VpnPrompt.BaseActivity) baseActivity;
                vpnState.prepare(activity, activity, null);
                startResult = true;
            }
        }

        return startResult;
    }

    /**
     * A zero or negative delay finishes at once; otherwise the delayed run checks boosting again
     * so a boost reset meanwhile is not completed.
     */
    private void finishBoostAfter(final long delay) {
        if (delay <= 0) {
            finishBoost();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (boosting)
                        finishBoost();
                }
            }, delay);
        }

    }

    /**
     * In scan-only mode no VPN prompt is tried, so the boost always runs directly.
     */
    protected void finishBoost() {
        if (!AppSettings2.getInstance().isScanOnly() && tryOpenVpnPrompt()) {
            pendingBoost = true;
            // wait for callback
        } else {
            performBoost();
        }
    }

    /**
     * Returns the view to idle: reloads state and colors, clears boosting and notifies the
     * boosting listener, drops the per-boost flags and the launch context tag.
     */
    protected void resetState() {
        loadState();
        refreshLevels();
        boosting = false;
        notifyBoostStop();
        addTimeFlag = false;
        topReport = false;
        setTag(R.id.launch_context, null);
    }

    /**
     * Starts the visible boost: records the report, shows a progress message for the current
     * reportState, sends analytics, then shows the needle, shrinks the button to nothing over 200
     * ms and animates the dial.
     */
    protected void performBoost() {
        ReportTracker.trackReport(getContext(), getReportParams());

        AppSettings2 settings = AppSettings2.getInstance();

        if (reportState == ResultFormat.Enable)
            this.setMainMessage(settings.getText(TextKey.EnablePrivacyProgress));
        else if (reportState == ResultFormat.AddTime)
            this.setMainMessage(R.string.v2_adding_time_progress);
        else if (reportState == ResultFormat.ScanOnState)
            this.setMainMessage(settings.getText(TextKey.ScanPrivacyProgress));
        else if (reportState == ResultFormat.ScanOffState)
            this.setMainMessage(settings.getText(TextKey.ScanRisksProgress));
        else
            this.setMainMessage(0);

        setExtraMessage(0);

        reportBoostData();


        // For protection-changing boosts the color maps are rebuilt from the current progress, so
        // the sweep starts from the colors already on screen.
        if (reportState == ResultFormat.AddTime || reportState == ResultFormat.Enable) {
            int progress = dialView.getProgress();
            TimerLevel level = (vpnReady && dataPlanEnabled) ? boostLevel : BaseTimer.TimerLevel.OFF;
            this.lightColorSet = BoostLevels.getColorMapper(progress, level, false);
            this.darkColorSet = BoostLevels.getColorMapper(progress, level, true);
        }

        dialView.showNeedle(200);
        boostButton.animate().scaleX(0).scaleY(0).setDuration(200).start();

        // A dial that already shows progress first runs down to 0 and then climbs, so each boost
        // sweep ends at 100.
        if (isDialProgressing()) {
            animateDialDown();
        } else {
            animateDialUp();
        }
    }

    /**
     * With the VPN not ready or the data plan off, colors use the OFF level whatever the timer
     * level is.
     */
    private void refreshLevels() {
        TimerLevel level = (vpnReady && dataPlanEnabled) ? boostLevel : BaseTimer.TimerLevel.OFF;
        this.lightColorSet = BoostLevels.getColorMapper(level, false);
        this.darkColorSet = BoostLevels.getColorMapper(level, true);
    }

    protected boolean isDialProgressing() {
        return dialView.getProgress() > 0;
    }

    /**
     * Duration scales with the distance to 0 at 1000 ms per full dial; for example progress 40
     * gives 1000 * 40 / 100 = 400 ms.
     */
    private void animateDialDown() {
        long duration = 1000 * dialView.getProgress() / 100;
        dialView.animateProgress(0, 0, duration, new BoostDialView.AnimationEndListener() {
            @Override
            public void onAnimationFinished() {
                animateDialUp();
            }
        });
    }

    /**
     * Climbs to 100 over 2000 ms, waits 200 ms, then either pops the button back with an overshoot
     * before completing (add-time case) or completes at once; boosting is checked at each step so
     * a reset in between stops the chain.
     */
    private void animateDialUp() {
        if (boosting) {
            dialView.animateProgress(100, 0, 2000, new BoostDialView.AnimationEndListener() {
                @Override
                public void onAnimationFinished() {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boosting) {
                                if (isAddTimeAvailable()) {
                                    dialView.hideNeedle(200);
                                    boostButton.animate().scaleX(1).scaleY(1).setDuration(350)
                                            .setInterpolator(new OvershootInterpolator(1.5f))
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // The interpolator and listener set on the view's
                                                    // animator stay on it, so they are cleared here so
                                                    // later button animations do not reuse them.
                                                    boostButton.animate().setInterpolator(null)
                                                            .setListener(null);
                                                    if (boosting)
                                                        onBoostComplete();
                                                }
                                            }).start();
                                } else
                                    onBoostComplete();
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Launch context is sent only when a tag was set on this view; otherwise params stay null.
     */
    private void reportBoostData() {
        Map<TrackingKey, String> params = null;
        if (getTag(R.id.launch_context) != null) {
            params = new HashMap<>();
            params.put(Analytics.TrackingKey.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }

        Analytics.sendEvent(getContext(), Analytics.AnalyticsEvent.BOOST_PROTECT_DATA, params, Analytics.DEFAULT_TARGETS);
    }

    /**
     * True only after enabling protection while protection is enabled and the timer level is not
     * OFF; the boost then returns to the button so time can be added instead of opening results.
     */
    private boolean isAddTimeAvailable() {
        return protectionEnabled &&
                (reportState == ResultActivity.ResultFormat.Enable
                && boostLevel != BaseTimer.TimerLevel.OFF);
    }

    /**
     * Applies the boost result. In the add-time case the data plan is enabled and the view is
     * reset and refreshed in place; otherwise the timer mode or added time is set by reportState
     * and ResultActivity starts, with the delay that timer.addTime returns for AddTime and 0
     * otherwise.
     */
    protected void onBoostComplete() {
        if (!AppSettings2.getInstance().isScanOnly())
            SettingsFacade.setDisconnectedByUser(getContext(), false);

        if (isAddTimeAvailable()) {
            DataPlanState.getInstance(getContext()).setEnabled(true);
            resetState();
            resetAnimation();
            refresh();
        } else {
            long startDelay = 0;

            if (reportState == ResultFormat.Enable || reportState == ResultFormat.AddTime) {
                BaseTimer timer = getTimer();
                if (reportState == ResultFormat.Enable)
                    timer.setMode(RefillMode.Optimal);
                else if (reportState == ResultFormat.AddTime)
                    startDelay = timer.addTime(addTimeFlag);
                if (!AppSettings2.getInstance().isScanOnly())
                    DataPlanState.getInstance(getContext()).setEnabled(true);
            } else if (reportState == ResultFormat.ScanOnState) {
                // ScanOffState changes nothing here and only opens the result screen.
                getTimer().setMode(RefillMode.Max);
            }

            ResultActivity.start(getContext(), getReportParams(), startDelay);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // When a hint was pending and the view becomes visible again, the hint is restarted 1000
        // ms out so it does not fire during the visibility transition.
        if (hideScheduled && visibility == VISIBLE && getVisibility() != VISIBLE) {
            // add delay for visibility transition
            cancelHide();
            startHideTimer(1000);
        }
        super.setVisibility(visibility);
    }

    protected void setColors(int colorLight, int colorDark) {
        if (lightColor != colorLight || darkColor != colorDark) {
            this.lightColor = colorLight;
            this.darkColor = colorDark;
            if (colorListener != null) {
                colorListener.onColorsChanged(lightColor, darkColor);
            }
        }
    }

    private void refresh() {
        refreshIfAttached(false);
    }

    /**
     * firstTime gives the shorter 1000 ms hint delay after a SHOW instead of the normal 2000 or
     * 4000 ms.
     */
    private void refreshIfAttached(boolean firstTime) {
        if (attached && !boosting) {
            loadState();
            refreshLevels();
            updateMessages();
            scheduleHide(firstTime);
            updateOptionsMenu(true);
        }
    }

    private BaseTimer getTimer() {
        return BoostTimerManager.getInstance().getTimer();
    }

    /**
     * Snapshots VPN readiness, data plan, protection and timer level into fields; every later
     * decision reads these copies until the next loadState.
     */
    private void loadState() {
        Context context = getContext();
        vpnReady = !VpnState.getInstance(context).needsPreparation();
        dataPlanEnabled = DataPlanState.getInstance(context).isEnabled();
        protectionEnabled = ProtectionState.getInstance().isEnabled();
        boostLevel = getTimer().getLevel();
    }

    /**
     * Picks reportState and the button and message content. Protection off gives ScanOffState in
     * scan-only mode and Enable otherwise; active protection gives AddTime when the timer can add
     * time and ScanOnState when it cannot.
     */
    private void updateMessages() {
        AppSettings2 settings = AppSettings2.getInstance();
        BaseTimer timer = getTimer();

        int progress = 0;
        // Progress is the remaining share of the timer, rounded; for example 450 remaining out of
        // 600 gives round(75.0) = 75. It stays 0 when protection is off or the level is idle.
        if (vpnReady && dataPlanEnabled && !boostLevel.isIdle()) {
            progress = Math.round(100.0f * timer.getRemainingTime() / timer.getDuration());
        }

        dialView.setProgress(progress);

        // Click listeners are cleared first so each branch sets only the ones its state needs.
        mainMessageView.setOnClickListener(null);
        extraMessageView.setOnClickListener(null);

        if (!vpnReady || !dataPlanEnabled || !boostLevel.isActive()) {

            if ((!vpnReady || !dataPlanEnabled) && settings.isScanOnly()) {
                reportState = ResultFormat.ScanOffState;
                setButtonIcon(R.drawable.ic_protect_scan_white_64x64);
                setButtonTitle(settings.getText(AppSettings2.TextKey.RiskReport));

                setMainMessage(settings.getText(TextKey.PrivacyOff));

                CharSequence extraMessage = settings.getRiskMessage(getContext());
                if (extraMessage != null) {
                    mainMessageView.setOnClickListener(openPrivacyClick);
                    extraMessageView.setOnClickListener(openPrivacyClick);
                    setExtraMessage(extraMessage);
                } else {
                    setExtraMessage(0);
                }

            } else {
                reportState = ResultFormat.Enable;
                setButtonIcon(R.drawable.ic_protect_white_64x64);
                setButtonTitle(settings.getText(TextKey.EnablePrivacy));

                setMainMessage(settings.getText(TextKey.PrivacyOff));
                setExtraMessage(settings.getText(TextKey.EnablePrivacyPrompt));
            }
        } else if (timer.canAddTime(false)) {
            reportState = ResultFormat.AddTime;
            setButtonIcon(R.drawable.ic_protect_plus_white_64x64);
            setButtonTitle(R.string.v2_add_time);

            if (ActivityTransitions.isReportSupported(getContext())) {
                mainMessageView.setOnClickListener(openVpnClick);
                extraMessageView.setOnClickListener(openVpnClick);
            }

            BoostMessage timeMessage = timer.getTimeMessage(messageStyle);
            if (timeMessage != null) {
                setMainMessageText(timeMessage.text, true);
                // The message is rebuilt through refresh once the time text's refresh delay
                // passes.
                stopTask.schedule(timeMessage.refreshDelay);

                if (boostLevel == TimerLevel.HIGH) {
                    setExtraMessage(settings.getText(TextKey.PrivacyOn));
                } else {
                    setExtraMessage(R.string.v2_touch_to_add_time);
                }
            } else {
                setMainMessage(settings.getText(TextKey.PrivacyOn));
                setExtraMessage(0);
            }

        } else {
            reportState = ResultFormat.ScanOnState;
            setButtonIcon(R.drawable.ic_protect_scan_white_64x64);
            setButtonTitle(settings.getText(AppSettings2.TextKey.PrivacyReport));

            if (ActivityTransitions.isReportSupported(getContext())) {
                mainMessageView.setOnClickListener(openVpnClick);
                extraMessageView.setOnClickListener(openVpnClick);
            }

            // Unlike the AddTime branch, this one asks the timer for a time message only when it
            // reports having one.
            BoostMessage timeMessage = timer.hasTimeMessage() ? timer.getTimeMessage(messageStyle) : null;

            if (timeMessage != null) {

                setMainMessageText(timeMessage.text, true);

                if (boostLevel == TimerLevel.HIGH) {
                    setExtraMessage(settings.getText(TextKey.PrivacyOn));
                } else {
                    setExtraMessage(R.string.v2_remaining_time_lower_case);
                }

                stopTask.schedule(timeMessage.refreshDelay);
            } else {
                setMainMessage(settings.getText(TextKey.PrivacyOn));
                if (protectionEnabled)
                    setExtraMessage(vipLabel);
                else
                    setExtraMessage(0);
            }
        }
    }

    /**
     * The stop item is available only while the timer level is active and protection is on. The
     * menu is invalidated only when an input changed, the caller asks for it and this view is
     * visible.
     */
    private void updateOptionsMenu(boolean invalidate) {
        boolean invalidateMenu = false;

        DataPlanState dataPlanState = DataPlanState.getInstance(getContext());
        boolean stopEnabled = boostLevel.isActive() && vpnReady && dataPlanEnabled;
        boolean mobile = dataPlanState.isEnabled(DataPlanState.NetworkType.Mobile);

        if (stopEnabled != this.menuStopEnabled ||
                mobile != this.mobileConnected) {
            this.menuStopEnabled = stopEnabled;
            this.mobileConnected = mobile;
            invalidateMenu = true;
        }

        if (invalidateMenu && invalidate && getVisibility() == VISIBLE) {
            Context context = getContext();
            Activity activity = ActivityTransitions.getActivity(context);
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    private void setButtonIcon(int iconRes) {
        if (buttonIconRes != iconRes) {
            buttonIconRes = iconRes;
            Drawable icon = null;
            if (iconRes != 0)
                icon = ContextCompat.getDrawable(getContext(), iconRes);
            boostButton.setIcon(icon);
        }
    }

    /**
     * Same caching as setButtonIcon; the parameter holds a string resource for the title.
     */
    private void setButtonTitle(int iconRes) {
        if (buttonTitleRes != iconRes) {
            buttonTitleRes = iconRes;
            CharSequence title = iconRes == 0 ? null : getContext().getString(iconRes);
            boostButton.setTitle(title);
        }
    }

    private void setMainMessageStyle(boolean usePrimaryStyleTime) {
        if (usePrimaryStyleTime != primaryStyleTime) {
            primaryStyleTime = usePrimaryStyleTime;
            int styleRes = primaryStyleTime ? R.style.v2_text_boost_message_primary_time
                    : R.style.v2_text_boost_message_primary;
            TextViewCompat.setTextAppearance(mainMessageView, styleRes);
        }
    }

    /**
     * Direct text clears mainMessageRes so a later resource call with any id sets its text again.
     */
    private void setMainMessage(CharSequence text) {
        setMainMessageText(text, false);
    }

    private void setMainMessageText(CharSequence text, boolean useTimeStyle) {
        mainMessageRes = 0;
        setMainMessageStyle(useTimeStyle);
        mainMessageView.setText(text);
    }

    /**
     * Skips the reload when the same resource is shown, but 0 always clears the text. The normal
     * style is applied either way, replacing any time style.
     */
    private void setMainMessage(int textRes) {
        setMainMessageStyle(false);
        if (mainMessageRes != textRes || textRes == 0) {
            mainMessageRes = textRes;
            String text = textRes == 0 ? null : getContext().getString(textRes);
            mainMessageView.setText(text);
        }
    }

    private void setExtraMessage(CharSequence text) {
        extraMessageRes = 0;
        extraMessageView.setText(text);
    }

    /**
     * Same rule as setMainMessage(int): repeats of the same id are skipped, and 0 always clears.
     */
    private void setExtraMessage(int textRes) {
        if (extraMessageRes != textRes || textRes == 0) {
            extraMessageRes = textRes;
            String text = textRes == 0 ? null : getContext().getString(textRes);
            extraMessageView.setText(text);
        }
    }

    /**
     * Hint delays: protection off or level OFF or LOW waits 2000 ms, MEDIUM waits 4000 ms,
     * immediate uses 1000 ms for both; any other level gives 0, which cancels the hint.
     */
    private void scheduleHide(boolean immediate) {
        long delay = 0;

        if (!vpnReady || !dataPlanEnabled || boostLevel == TimerLevel.OFF || boostLevel == TimerLevel.LOW) {
            if (!immediate) {
                delay = 2000;
            } else {
                delay = 1000;
            }
        } else if (boostLevel == TimerLevel.MEDIUM) {
            if (!immediate) {
                delay = 4000;
            } else {
                delay = 1000;
            }
        }

        scheduleHideAfter(delay);
    }

    private void scheduleHideAfter(long delayMillis) {
        if (delayMillis > 0) {
            startHideTimer(delayMillis);
        } else {
            cancelHide();
        }
    }

    /**
     * A hint already pending keeps its original time; cancelHide must run first to reschedule.
     */
    private void startHideTimer(long delayMillis) {
        if (!hideScheduled) {
            hideScheduled = true;
            hideTask.schedule(delayMillis);
        }
    }

    private void cancelHide() {
        if (hideScheduled) {
            hideScheduled = false;
            hideTask.cancel();
        }
    }

    @Override
    public void onAction(VisibilityListener.Action changeInfo) {
        VpnState vpnState = VpnState.getInstance(getContext());
        switch (changeInfo) {
            case SHOW:
                attached = true;
                resetAnimation();
                if (pendingBoost) {
                    pendingBoost = false;
                    if (!vpnState.needsPreparation()) {
                        // Only restarts if preparation succeeded; otherwise the boost is dropped
                        // and the refresh below shows the current state.
                        startBoostAfter(1000);
                    }
                }
                DataPlanState.getInstance(getContext()).addListener(dataPlanListener);
                vpnState.addListener(vpnListener);
                getTimer().addListener(timerListener);
                refreshIfAttached(true);
                break;
            case HIDE:
                attached = false;
                resetState();
                cancelHide();
                stopTask.cancel();
                getTimer().removeListener(timerListener);
                vpnState.removeListener(vpnListener);
                DataPlanState.getInstance(getContext()).removeListener(dataPlanListener);
                break;
            default:
                break;
        }
    }

    /**
     * Built at both ends of a boost: once for report tracking in performBoost and once to launch
     * ResultActivity.
     */
    private LaunchParams getReportParams() {
        return new LaunchParams(
                getTimer().getStatus(),
                getReportDataMode(),
                reportState,
                topReport ? AdPosition.Top : AdPosition.Normal
        );
    }

    /**
     * A data mode other than Wifi or Mobile falls back to the current connection, so the report
     * always gets one of the two.
     */
    private DataMode getReportDataMode() {
        DataMode dataMode = ActivityTransitions.getDataMode();
        if (dataMode != DataMode.Wifi && dataMode != DataMode.Mobile) {
            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(getContext());
            dataMode = connectivityMonitor.isMobile() ? DataMode.Mobile : DataMode.Wifi;
        }
        return dataMode;
    }

    @Override
    public boolean onPrepareMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.v2_menu_stop_protection && menuStopEnabled) {
            if (AppSettings2.getInstance().isMobileSeparate() && mobileConnected) {
                item.setTitle(AppSettings2.getInstance().getText(TextKey.DisablePrivacy, DataMode.Mobile));
            } else {
                if (!AppSettings2.getInstance().canDisablePrivacy()) {
                    return false;
                }
                item.setTitle(AppSettings2.getInstance().getText(TextKey.DisablePrivacy));
            }
            return true;
        }
        return false;

    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.v2_menu_stop_protection) {
            AnalyticsEvent event;
            if (AppSettings2.getInstance().isMobileSeparate() && mobileConnected) {
                DataPlanState.getInstance(getContext()).setEnabled(NetworkType.Mobile, false);
                event = Analytics.AnalyticsEvent.BOOST_UNPROTECT_MOBILE;
            } else {
                DataPlanState.getInstance(getContext()).setEnabled(false);
                event = Analytics.AnalyticsEvent.BOOST_UNPROTECT_DATA;
            }

            Analytics.sendEvent(ActivityTransitions.getActivity(getContext()), event);
            return true;
        }
        return false;
    }


    /**
     * Puts the button back at full size and hides the needle, cancelling any running button
     * animation, so a view shown again never keeps the shrunken state from performBoost.
     */
    private void resetAnimation() {
        dialView.setShowNeedle(false);
        boostButton.clearAnimation();
        boostButton.animate().cancel();
        boostButton.setScaleX(1);
        boostButton.setScaleY(1);
    }

    public void setBoostingListener(BoostingListener listener) {
        this.boostingListener = listener;
    }

    private void notifyBoostStart() {
        if (boostingListener != null) {
            boostingListener.onBoostStarted();
        }
    }

    private void notifyBoostStop() {
        if (boostingListener != null) {
            boostingListener.onBoostStopped();
        }
    }
}
