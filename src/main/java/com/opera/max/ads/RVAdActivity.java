/*
 * Offers a rewarded video ad that adds or enables privacy time, and grants that time through a
 * report screen. The static launch method either grants the reward at once (premium plan, or no ad
 * available) or opens this screen. From there requestAd creates an ad session, shows a retrying
 * wait dialog and reacts to ad callbacks. A RewardController computes the reward once and delivers
 * it once. The resumed flag, the session and the wait and result dialog fields are shared by the
 * lifecycle methods, timers and callbacks, and each of them checks these before acting.
 */
package com.opera.max.ads;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

import com.opera.max.global.R;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.TintUtils;
import app.ui.listeners.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.cards.AdCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.DeviceCapabilities;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.LooperTask;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import java.util.Locale;

public class RVAdActivity extends BaseActivity {

    /**
     * Chosen in onCreate: EnablePrivacy when the timer level is off, AddPrivacy otherwise; it only
     * selects between the regular and "special" strings.
     */
    private enum PrivacyMode {
        AddPrivacy,
        EnablePrivacy,
    }

    /**
     * Callers call prepare before deliver; isPrepared lets onResume and rewardTimer check whether
     * a reward is waiting to be delivered.
     */
    private interface RewardHandler {
        void showAdCard(Context context);
        void prepare(boolean adEarned);
        void deliver(Context context);
        boolean isPrepared();
    }

    /**
     * Computes the reward on the first prepare and starts ReportActivity at most once per
     * instance.
     */
    private static class RewardController implements RewardHandler {
        /**
         * Static, so it is shared across instances: each new controller reads it to set firstTime,
         * and deliver updates it.
         */
        private static long lastGrantTime;

        private final boolean firstTime;
        private boolean withTop;
        private boolean rewardPending;
        private boolean delivered;
        private long rewardTime;

        /**
         * Example: with lastGrantTime 0, firstTime is true; after a grant at time t, a controller
         * built at t + 30000 has firstTime false, and one built at t + 60000 has it true again.
         */
        RewardController() {
            // First time unless a reward was granted within the last minute
            firstTime = lastGrantTime <= 0 || lastGrantTime + 60000L <= Clock.now();
        }

        /**
         * Applies the reward as a side effect. It turns on Wi-Fi privacy, then either applies the
         * Optimal refill mode when the timer level is off or refills the timer. It returns the
         * value passed to ReportParams as the reward time.
         */
        static long getRewardTime() {
            WebConnectionManager.getInstance().setWifiPrivacy(true);
            if (BoostTimerManager.getInstance().getTimer().isLevelOff()) {
                return BoostTimerManager.getInstance().getTimer().applyMode(BaseTimer.RefillMode.Optimal);
            }
            return BoostTimerManager.getInstance().getTimer().refill(false);
        }

        private boolean isFirstTime() {
            return firstTime;
        }

        @Override
        public void showAdCard(Context context) {
            AdCard.show(context, !isFirstTime());
        }

        @Override
        public void prepare(boolean adEarned) {
            // Only the first prepare counts: a later call, for example an earned reward after a
            // fallback, keeps the first withTop and rewardTime and does not apply getRewardTime a
            // second time.
            if (!rewardPending) {
                rewardPending = true;
                withTop = adEarned;
                rewardTime = getRewardTime();
            }
        }

        @Override
        public void deliver(Context context) {
            // delivered keeps ReportActivity from being started twice when more than one path,
            // such as rewardTimer and onEarned, reaches deliver.
            if (!delivered && rewardPending) {
                delivered = true;

                ReportActivity.ReportParams params;
                if (withTop) {
                    // An earned first-time grant records now, so a controller created within 60 s
                    // is not first time. A later non-first grant resets the field to 0, so the
                    // next controller is first time again.
                    lastGrantTime = isFirstTime() ? Clock.now() : 0;
                    // First time: the ad goes at the top and there is none at the bottom;
                    // otherwise there is no top ad and the bottom slot uses the Top position.
                    final ReportActivity.AdPosition top = isFirstTime() ? ReportActivity.AdPosition.Top : null;
                    final ReportActivity.AdPosition bottom = isFirstTime() ? null : ReportActivity.AdPosition.Top;
                    params = new ReportActivity.ReportParams(ReportActivity.ResultType.Privacy, DataMode.Both,
                            ReportActivity.ResultFormat.AddTime, top, bottom, rewardTime);
                } else {
                    // Used when no ad reward was earned (no ads, or the wait ran out): animated
                    // format with top and normal ad positions.
                    params = new ReportActivity.ReportParams(ReportActivity.ResultType.Privacy, DataMode.Both,
                            ReportActivity.ResultFormat.AddTimeAnimate, ReportActivity.AdPosition.Top, ReportActivity.AdPosition.Normal, rewardTime);
                }

                ReportActivity.start(context, params);
            }
        }

        @Override
        public boolean isPrepared() {
            return rewardPending;
        }
    }

    /**
     * Set only for AddPrivacyTime; onCreate closes the screen when it stays null.
     */
    private RewardHandler rewardHandler;
    private AdTypes.AdSession adSession;

    /**
     * Read from the preference in onCreate and consumed by the first onResume, which then requests
     * an ad without a tap.
     */
    private boolean autoShow;
    private boolean resumed;
    private boolean adLoaded;
    private boolean adShown;

    /**
     * The wait dialog fields are set together in tickWait and cleared together in resetWaitState.
     */
    private AlertDialog waitDialog;
    private long waitStartTime;
    private int waitRetries;
    private long lastWaitTick;
    private AlertDialog resultDialog;
    private Toast resultToast;
    /**
     * Holds the delayed toast scheduled by scheduleReward until it fires or cancelToasts cancels
     * it.
     */
    private LooperTask delayTimer;
    /**
     * Time of a click on a verified ad asset; onResume reads it once and clears it.
     */
    private long lastRewardTime;

    private AppCompatImageView iconView;
    private View actionView;

    private PrivacyMode mode;

    private AdTypes.AdType type = AdTypes.AdType.AddPrivacyTime;

    /**
     * Scheduled from onResume when a reward is prepared. It delivers only if the screen is still
     * resumed, and calls finish before starting the report.
     */
    private final LooperTask rewardTimer = new LooperTask() {
        @Override
        protected void runTask() {
            if (resumed && rewardHandler != null && rewardHandler.isPrepared()) {
                finish();
                rewardHandler.deliver(RVAdActivity.this);
            }
        }
    };

    /**
     * Scheduled from onResume when an ad was shown but no reward was prepared. It treats this as
     * an interrupted ad: it closes the session and offers the result dialog or toast.
     */
    private final LooperTask shownTimer = new LooperTask() {
        @Override
        protected void runTask() {
            if (resumed && adShown) {
                if (type == AdTypes.AdType.AddPrivacyTime) {
                    logEvent(AnalyticsEvent.ADD_PRIVACY_INTERRUPTED, type);
                }
                closeAdSession();
                showResultDialog();
            }
        }
    };

    /**
     * Armed by tickWait while the retry delay has not elapsed; it retries only while the wait
     * dialog is still open, so cancelling the dialog stops the loop.
     */
    private final LooperTask waitTimer = new LooperTask() {
        @Override
        protected void runTask() {
            if (waitDialog != null) {
                requestAd();
            }
        }
    };

    private final BaseTimer.TimerListener stateListener = this::onBoostChanged;

    /**
     * Three outcomes when an ad may be shown: a direct reward for premium plans, a reward without
     * an ad when none is available, or this screen.
     */
    public static void launch(Context context, AdTypes.AdType type) {
        if (canShowAd(context, type)) {
            // Premium users skip the ad: the reward is applied at once and the report has no ad
            // positions.
            if (type == AdTypes.AdType.AddPrivacyTime && PlanManager.getInstance().isPremiumOrAbove()) {
                logEvent(AnalyticsEvent.ADD_PRIVACY_DIRECT, type);
                final long rewardTime = RewardController.getRewardTime();
                ReportActivity.start(context, new ReportActivity.ReportParams(ReportActivity.ResultType.Privacy, DataMode.Both,
                        ReportActivity.ResultFormat.AddTimeAnimate, null, null, rewardTime));

            } else if (type == AdTypes.AdType.AddPrivacyTime && !AdTypes.getManager().hasAdFor(type)) {
                logEvent(AnalyticsEvent.ADD_PRIVACY_NO_ADS, type);
                // No ad is available, so a fresh controller grants the fallback reward with
                // adEarned false.
                RewardController c = new RewardController();
                c.prepare(false);
                c.deliver(context);

            } else {
                Intent intent = new Intent(context, RVAdActivity.class);
                // The type travels in the intent and is read back in onCreate by fromIntent.
                type.writeToIntent(intent);
                ActivityUtils.startActivityWithExitTransition(context, intent);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_rv_ad);
        Toolbar toolbar = findViewById(R.id.toolbar);
        UiUtils.setupOptionalToolbar(this, toolbar, true);

        Intent intent = getIntent();
        // fromIntent is given AddPrivacyTime as its fallback argument.
        final AdTypes.AdType type = AdTypes.AdType.fromIntent(intent, AdTypes.AdType.AddPrivacyTime);
        if (type == AdTypes.AdType.AddPrivacyTime) {
            mode = BoostTimerManager.getInstance().getTimer().isLevelOff() ? PrivacyMode.EnablePrivacy : PrivacyMode.AddPrivacy;
            rewardHandler = new RewardController();
        }

        // mode and rewardHandler are set only for AddPrivacyTime, so any other type, or a failed
        // recheck of canShowAd, closes the screen at once.
        if (type == null || !canShowAd(this, type) || mode == null || rewardHandler == null) {
            finish();
            return;
        }

        this.type = type;

        if (type == AdTypes.AdType.AddPrivacyTime) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.v3_rv_ad_page_title);
            }

            iconView = findViewById(R.id.icon);
            iconView.setImageResource(R.drawable.ic_reward_ad_24);
            TintUtils.setImageTintResource(iconView, R.color.oneui_blue);

            // Refill interval in whole hours
            final int intTime = (int) (BoostTimerManager.getInstance().getTimer().getRefillInterval() / 3600000L);
            final int res = (mode == PrivacyMode.EnablePrivacy ? R.string.v3_rv_ad_description_special : R.string.v3_rv_ad_description);

            TextView textView = findViewById(R.id.description);
            textView.setText(res);

            final int timeRes = (mode == PrivacyMode.EnablePrivacy ? R.plurals.hours_enabled : R.plurals.hours_added);
            // The plural form follows intTime, and the "%d" placeholder is replaced by the number
            // in the highlight color.
            SpannableStringBuilder timeText = new SpannableStringBuilder(getResources().getQuantityString(timeRes, intTime));
            StringUtils.replacePlaceholder(timeText, "%d", StringUtils.intToString(intTime), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.oneui_blue_highlight)));
            timeText.append(" ").append(getString(R.string.v3_rv_ad_description_time));

            // Without UDS, an upgrade sentence is appended in which the plan name is a clickable
            // PlanLinkSpan; LinkMovementMethod below is what makes that span respond to clicks.
            if (!FeatureFlags.getInstance().isUdsEnabled()) {
                SpannableStringBuilder desc = new SpannableStringBuilder(getString(R.string.v5_upgrade_ad_desc));
                StringUtils.replacePlaceholder(desc, "%s", getString(PremiumActivity.planNameRes), new PlanLinkSpan());
                timeText.append(" ").append(desc);
            }

            textView = findViewById(R.id.time_description);
            textView.setText(timeText);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            final AppSettings.BoolPref pref = SettingsFacade.getSettings().addPrivacyTimeAutoPlayAd;
            autoShow = pref.getValue();

            AppCompatCheckBox checkBox = findViewById(R.id.auto_show_checkbox);
            checkBox.setChecked(autoShow);
            // The checkbox writes the preference at once but does not change autoShow for the
            // current visit.
            checkBox.setOnCheckedChangeListener((button, checked) -> onAutoShowChecked(pref, button, checked));

            // Removed in onDestroy; onBoostChanged closes the screen if the timer becomes
            // disabled.
            BoostTimerManager.getInstance().getTimer().addListener(stateListener);

            logEvent(autoShow ? AnalyticsEvent.ADD_PRIVACY_SHOWN_AUTO : AnalyticsEvent.ADD_PRIVACY_SHOWN, type);
        }

        actionView = findViewById(R.id.watch_button);
        actionView.setOnClickListener(view -> onWatchClicked(type, view));

        // With autoShow the first onResume requests an ad right away, so the icon animation runs
        // only when the page waits for a tap.
        if (!autoShow) {
            animateIcon();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BoostTimerManager.getInstance().getTimer().removeListener(stateListener);

        if (iconView != null) {
            iconView.animate().cancel();
            iconView = null;
        }

        if (actionView != null) {
            actionView.animate().cancel();
            actionView = null;
        }

        // Dismisses any result dialog and toast, then closes the ad session and wait dialog.
        dismissResultDialog();
        closeAdSession();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing resumed makes the ad callbacks treat the screen as backgrounded, and the
        // pending timers are cancelled; onResume schedules them again.
        resumed = false;
        rewardTimer.cancel();
        shownTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        if (autoShow) {
            // Cleared before the request so that later resumes, such as returning from the ad, do
            // not request another ad.
            autoShow = false;
            requestAd();
        } else if (rewardHandler != null && rewardHandler.isPrepared()) {
            cancelToasts();
            // A verified-asset click within the last second lengthens the delay: a click 300 ms
            // ago gives 1000 ms, while one 1500 ms ago, or none, gives 500 ms.
            final boolean justComplete = lastRewardTime > 0 && lastRewardTime + 1000L > Clock.now();
            lastRewardTime = 0;
            rewardTimer.schedule(justComplete ? 1000L : 500L);
        } else if (adShown) {
            shownTimer.schedule(500L);
        }
    }

    private static void onAutoShowChecked(AppSettings.BoolPref pref, CompoundButton button, boolean checked) {
        pref.setValue(checked);
    }

    private static void onDontShowAgainChecked(AppSettings.BoolPref pref, CompoundButton button, boolean checked) {
        // The checkbox means "don't show again", so the preference stores the opposite of its
        // state.
        pref.setValue(!checked);
    }

    private void onNoConnectionClicked(AlertDialog dialog, DialogInterface dlg, int id) {
        // Checked before dismiss, because the dismiss listener clears resultDialog.
        final boolean isDialog = dialog == resultDialog;
        dialog.dismiss();
        if (isDialog && resumed) {
            if (type == AdTypes.AdType.AddPrivacyTime) {
                logEvent(AnalyticsEvent.ADD_PRIVACY_CLICKED_NO_CONNECTION_WATCH_AD, type);
            }
            requestAd();
        }
    }

    private void onInterruptedClicked(AlertDialog dialog, DialogInterface dlg, int id) {
        final boolean isDialog = dialog == resultDialog;
        dialog.dismiss();
        if (isDialog && resumed) {
            if (type == AdTypes.AdType.AddPrivacyTime) {
                logEvent(AnalyticsEvent.ADD_PRIVACY_CLICKED_INTERRUPTED_WATCH_AD, type);
            }
            requestAd();
        }
    }

    private void onWatchClicked(AdTypes.AdType type, View v) {
        if (resumed) {
            if (type == AdTypes.AdType.AddPrivacyTime) {
                logEvent(AnalyticsEvent.ADD_PRIVACY_CLICKED_WATCH_AD, type);
            }
            requestAd();
        }
    }

    /**
     * A cancel of the current wait dialog is logged as a user cancel. The session is released only
     * if no ad has loaded yet.
     */
    private void onWaitCanceled(AlertDialog dialog, DialogInterface dlg) {
        if (waitDialog == dialog) {
            if (type == AdTypes.AdType.AddPrivacyTime) {
                logEvent(AnalyticsEvent.ADD_PRIVACY_CANCELED, type);
            }
            resetWaitState();
            if (!adLoaded) {
                releaseSession();
            }
        }
    }

    private void onWaitDismissed(AlertDialog dialog, DialogInterface dlg) {
        // closeAdSession clears waitDialog before dismissing, so this check fails then and the
        // reset is not repeated.
        if (waitDialog == dialog) {
            resetWaitState();
        }
    }

    private void onResultDismissed(AlertDialog dialog, DialogInterface dlg) {
        if (dialog == resultDialog) {
            resultDialog = null;
        }
    }

    private void onResultDismissedLink(AlertDialog dialog, DialogInterface dlg) {
        if (dialog == resultDialog) {
            resultDialog = null;
        }
    }

    /**
     * Returns true only when offline, after showing a dialog whose positive button retries the
     * request; requestAd aborts on true.
     */
    protected boolean showNoConnectionDialog() {
        dismissResultDialog();

        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(this);
        if (monitor.isConnected()) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, ActivityUtils.DEFAULT_THEME);
        builder.setIcon(DrawableHelper.getTintedDrawable(this, R.drawable.ic_no_connection_24,
                R.dimen.oneui_icon_size_dialog, R.color.oneui_gray_icon));
        builder.setTitle(R.string.v5_no_connection_warning_title);
        builder.setMessage(R.string.v3_connection_lost_message);
        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.refl_watch_ad), (dlg, id) -> onNoConnectionClicked(dialog, dlg, id));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.refl_cancel), (dlg, id) -> dismissNoConnectionDialog(dialog, dlg, id));
        dialog.setOnDismissListener(dlg -> onResultDismissedLink(dialog, dlg));
        dialog.setCanceledOnTouchOutside(false);
        resultDialog = dialog;
        dialog.show();
        return true;
    }

    private static void dismissDialogAction(AlertDialog dialog, DialogInterface dlg, int id) {
        dialog.dismiss();
    }

    private static void dismissNoConnectionDialog(AlertDialog dialog, DialogInterface dlg, int id) {
        dialog.dismiss();
    }

    /**
     * Runs on each timer change and closes the screen once the timer is disabled.
     */
    private void onBoostChanged(BaseTimer timer) {
        if (type == AdTypes.AdType.AddPrivacyTime && !BoostTimerManager.getInstance().getTimer().isEnabled()) {
            finish();
        }
    }

    private void animateIcon() {
        if (iconView != null) {
            iconView.setAlpha(0f);
            iconView.setScaleX(0.3f);
            iconView.setScaleY(0.3f);
            iconView.animate()
                    .setStartDelay(150L)
                    .setDuration(600L)
                    .setInterpolator(new DecelerateInterpolator())
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .start();
        }
    }

    /**
     * Shows a toast only while the screen is not resumed, that is, when the reward arrives while
     * the ad still covers this screen.
     */
    private void showToast(AdTiming.Timing timing) {
        if (!resumed) {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View customLayout = inflater.inflate(R.layout.layout_toast, null);

            TextView textView = customLayout.findViewById(R.id.toast_text);
            Drawable icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_exclamation_alert_24, R.dimen.v5_toast_icon_size, R.color.oneui_blue);
            DrawableHelper.setCompoundDrawableWith(textView, icon, DrawableHelper.DrawablePosition.START);
            final int res = (mode == PrivacyMode.EnablePrivacy ? R.string.v3_rv_ad_done_toast_special : R.string.v3_rv_ad_done_toast);
            textView.setText(res);

            resultToast = new Toast(this);
            resultToast.setView(customLayout);
            resultToast.setDuration(timing.longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            if (timing.centered) {
                UiUtils.setToastGravity(resultToast, Gravity.CENTER);
            }
            resultToast.show();
        }
    }

    private void dismissResultDialog() {
        cancelToasts();
        if (resultDialog != null) {
            // The field is cleared before dismiss, so the dismiss listener's identity check no
            // longer matches.
            AlertDialog dialog = resultDialog;
            resultDialog = null;
            dialog.dismiss();
        }
    }

    private void cancelToasts() {
        if (resultToast != null) {
            resultToast.cancel();
            resultToast = null;
        }
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    /**
     * With dialogs allowed it shows a dialog that has a "don't show again" checkbox; otherwise it
     * shows a centered toast if toasts are allowed.
     */
    private void showResultDialog() {
        dismissResultDialog();

        if (type != AdTypes.AdType.AddPrivacyTime) {
            return;
        }

        final AdTiming.Status status = AdTiming.getStatus();

        if (status.isDialogAllowed()) {
            final AppSettings.BoolPref pref = SettingsFacade.getSettings().addPrivacyTimeShowAdInterruptedDialog;
            // The user turned off the dialog, so nothing is shown, not even the toast.
            if (!pref.getValue()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, ActivityUtils.DEFAULT_THEME);
            Drawable icon = DrawableHelper.getTintedDrawable(this, R.drawable.ic_info_24,
                    R.dimen.oneui_icon_size_dialog, R.color.oneui_gray_icon);
            builder.setIcon(icon);
            builder.setTitle(R.string.v3_info_dialog_head);
            builder.setMessage(mode == PrivacyMode.EnablePrivacy ? R.string.v3_rv_ad_done_dialog_special : R.string.v3_rv_ad_done_dialog);

            FrameLayout frameLayout = new FrameLayout(builder.getContext());
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            inflater.inflate(R.layout.layout_ad_checkbox, frameLayout);
            AppCompatCheckBox checkBox = frameLayout.findViewById(R.id.checkbox);
            checkBox.setText(R.string.v3_diag_prevent_msg);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener((button, checked) -> onDontShowAgainChecked(pref, button, checked));
            builder.setView(frameLayout);

            AlertDialog dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.a_plan_diag_ok_button), (dlg, id) -> onInterruptedClicked(dialog, dlg, id));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.refl_cancel), (dlg, id) -> dismissDialogAction(dialog, dlg, id));
            dialog.setOnDismissListener(dlg -> onResultDismissed(dialog, dlg));
            dialog.setCanceledOnTouchOutside(false);

            resultDialog = dialog;
            dialog.show();

        } else if (status.isToastAllowed()) {
            final Context context = ActivityUtils.createThemedContext(this);
            resultToast = Toast.makeText(context,
                    mode == PrivacyMode.EnablePrivacy ? R.string.v3_rv_ad_done_dialog_special : R.string.v3_rv_ad_done_dialog, Toast.LENGTH_LONG);
            UiUtils.setToastGravity(resultToast, Gravity.CENTER);
            resultToast.show();
        }
    }

    /**
     * Called when the reward is earned while paused. The toast appears at once or after
     * timing.delayMs, and the report itself waits for onResume.
     */
    private void scheduleReward(AdTypes.AdConfig config) {
        dismissResultDialog();

        AdTiming.Timing timing = null;
        if (type == AdTypes.AdType.AddPrivacyTime) {
            // A null config passes a null asset to getTiming.
            AdTypes.AdAsset asset = config == null ? null : config.asset;
            timing = AdTiming.getTiming(asset);
        }

        if (timing != null) {
            final AdTiming.Timing finalTiming = timing;
            Runnable showResult = () -> showToast(finalTiming);

            if (timing.delayMs > 0) {
                delayTimer = new LooperTask() {
                    @Override
                    protected void runTask() {
                        showResult.run();
                    }
                };
                delayTimer.schedule(timing.delayMs);
            } else {
                showResult.run();
            }
        }
    }

    // Shows the wait dialog or counts a retry; returns false while the retry delay hasn't passed yet.
    private boolean tickWait() {
        // First call: creates and shows the dialog, starts the counter at 1 and returns true.
        if (waitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ActivityUtils.DEFAULT_THEME);
            View root = LayoutInflater.from(this).inflate(R.layout.layout_wait_dialog, null, false);
            TextView textView = root.findViewById(R.id.message);
            textView.setText(R.string.v6_ad_loading_title);
            builder.setView(root);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(dlg -> onWaitCanceled(dialog, dlg));
            dialog.setOnDismissListener(dlg -> onWaitDismissed(dialog, dlg));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
            }

            waitDialog = dialog;
            waitStartTime = Clock.now();
            waitRetries = 1;
            lastWaitTick = waitStartTime;

            waitDialog.show();
            return true;
        }

        final long now = Clock.now();
        // Example with a 3000 ms retry delay: lastWaitTick 10000 and now 11000 give delay 2000, so
        // waitTimer is armed and false is returned; when it fires at 13000 the delay is 0 or less,
        // retries becomes 2 and the label shows the count.
        final long delay = (lastWaitTick + AdTiming.getRetryDelay()) - now;
        if (delay > 0) {
            waitTimer.schedule(delay);
        } else {
            waitTimer.cancel();
            waitRetries += 1;
            lastWaitTick = now;

            TextView textView = waitDialog.findViewById(R.id.message);
            if (textView != null) {
                StringBuilder sb = new StringBuilder(getString(R.string.v6_ad_loading_title));
                // The non-breaking space keeps the retry number on the same line as the title.
                sb.append("\u00A0").append(StringUtils.intToString(waitRetries));
                textView.setText(sb);
            }
            if (type == AdTypes.AdType.AddPrivacyTime) {
                logEventWithDetail(AnalyticsEvent.ADD_PRIVACY_ERROR, type, StringUtils.intToString(waitRetries));
            }
            return true;
        }

        return false;
    }

    /**
     * The wait state is reset before dismiss, so onWaitDismissed sees a mismatch and does nothing.
     */
    private void closeAdSession() {
        releaseSession();
        if (waitDialog != null) {
            Dialog dialog = waitDialog;
            resetWaitState();
            dialog.dismiss();
        }
    }

    /**
     * Each attempt dismisses any result, drops the previous session, checks connectivity, creates
     * a new session and passes the wait-dialog gate before requesting.
     */
    private void requestAd() {
        dismissResultDialog();

        releaseSession();

        if (showNoConnectionDialog()) {
            closeAdSession();
            return;
        }

        adSession = AdTypes.getManager().createSession(type);
        if (adSession == null) {
            // No session could be created, so the user gets the fallback reward instead of an ad.
            closeAdSession();
            if (rewardHandler != null) {
                if (type == AdTypes.AdType.AddPrivacyTime) {
                    logEvent(AnalyticsEvent.ADD_PRIVACY_NO_ADS, type);
                }
                rewardHandler.prepare(false);
                finish();
                rewardHandler.deliver(this);
            }
            return;
        }

        final boolean shouldWait = tickWait();
        // A retry came too early: the new session is dropped and waitTimer calls requestAd again
        // once the delay passes.
        if (!shouldWait) {
            releaseSession();
            return;
        }

        // The ad layer sees a 2000 ms budget through getRemainingDelay, which counts down to 0 and
        // never goes below it.
        final long deadline = Clock.now() + 2000L;
        // Captured once per request; isConnected below reports the mobile connection state, not
        // general connectivity.
        final boolean isMobile = ConnectivityMonitor.getInstance(this).isMobileConnected();
        adSession.request(new AdTypes.AdRequest() {
            @Override
            public boolean isResumed() {
                return resumed;
            }

            @Override
            public Activity getActivity() {
                return RVAdActivity.this;
            }

            @Override
            public long getRemainingDelay() {
                return Math.max(0L, (deadline - Clock.now()));
            }

            @Override
            public boolean isConnected() {
                return isMobile;
            }
        }, new AdTypes.AdCallback2() {
            // Gives up when paused. Otherwise it retries while the wait limit, measured from
            // waitStartTime, has not passed. Example with a 10000 ms limit starting at 0: a
            // failure at 4000 retries, one at 12000 grants the fallback reward.
            private void onFailed() {
                if (!resumed) {
                    closeAdSession();
                    return;
                }

                // With no wait dialog, the user cancelled the wait, so a failure does nothing.
                if (waitDialog != null) {
                    final long delay = (waitStartTime + AdTiming.getWaitLimit()) - Clock.now();
                    if (delay > 0) {
                        requestAd();
                    } else if (rewardHandler != null) {
                        if (type == AdTypes.AdType.AddPrivacyTime) {
                            logEvent(AnalyticsEvent.ADD_PRIVACY_ERROR_FALLBACK, type);
                        }
                        rewardHandler.prepare(false);
                        finish();
                        rewardHandler.deliver(RVAdActivity.this);
                    }
                }
            }

            private void onTryNext() {
                adLoaded = false;
            }

            private void onLoaded() {
                adLoaded = true;
            }

            private void onShown() {
                // Marks the ad as shown, so onResume can detect an ad left before the reward.
                adShown = true;
                if (rewardHandler != null) {
                    rewardHandler.showAdCard(RVAdActivity.this);
                }
            }

            private void onEarned(AdTypes.AdConfig config) {
                if (rewardHandler != null) {
                    if (type == AdTypes.AdType.AddPrivacyTime) {
                        logEvent(AnalyticsEvent.ADD_PRIVACY_EARNED_REWARD, type);
                    }
                    // When resumed the reward is delivered now. Otherwise only a toast is
                    // scheduled, and rewardTimer delivers on the next onResume because isPrepared
                    // is now true.
                    rewardHandler.prepare(true);
                    if (resumed) {
                        finish();
                        rewardHandler.deliver(RVAdActivity.this);
                    } else {
                        scheduleReward(config);
                    }
                }
            }

            private void onClicked(AdTypes.AdConfig config) {
                // Only clicks on verified assets set the time that lengthens the delivery delay in
                // onResume.
                if (config != null && config.asset.isVerified()) {
                    lastRewardTime = Clock.now();
                }
            }

            @Override
            public void onResult(AdTypes.AdResult result, AdTypes.AdConfig config) {
                // ErrorCanRetry and Error share the same retry-or-fallback handling; any other
                // result value is ignored.
                switch (result) {
                    case Loaded:
                        onLoaded();
                        break;
                    case TryNext:
                        onTryNext();
                        break;
                    case ErrorCanRetry:
                    case Error:
                        onFailed();
                        break;
                    case Shown:
                        onShown();
                        break;
                    case EarnedReward:
                        onEarned(config);
                        break;
                    case Clicked:
                        onClicked(config);
                        break;
                }
            }
        });
    }

    /**
     * Ads are offered only for AddPrivacyTime, without an active boost or a VPN disconnect
     * reason, on supported devices with the timer enabled. With UDS on, at least one connection
     * must also be enabled.
     */
    private static boolean canShowAd(Context context, AdTypes.AdType type) {
        return type == AdTypes.AdType.AddPrivacyTime && !BoostManager.isBoostActive() && DeviceCapabilities.isSupported() &&
                BoostTimerManager.getInstance().getTimer().isEnabled() && !VpnStateController.getInstance(context).hasDisconnectReason() &&
                (!FeatureFlags.getInstance().isUdsEnabled() || WebConnectionManager.getInstance().isAnyEnabled());
    }

    /**
     * Also cancels waitTimer, so a pending retry cannot fire after the wait ends.
     */
    private void resetWaitState() {
        waitDialog = null;
        waitStartTime = 0;
        waitRetries = 0;
        lastWaitTick = 0;
        waitTimer.cancel();
    }

    /**
     * The loaded and shown flags are reset only when a session existed.
     */
    private void releaseSession() {
        if (adSession != null) {
            adSession.close();
            adSession = null;
            adLoaded = false;
            adShown = false;
        }
    }

    private static void logEvent(AnalyticsEvent event, AdTypes.AdType type) {
        logEventWithDetail(event, type, null);
    }

    /**
     * The tag is added only when non-empty. For AddPrivacyTime the mode is added when UDS is on,
     * and the current plan name is added in upper case.
     */
    private static void logEventWithDetail(AnalyticsEvent event, AdTypes.AdType type, String tag) {
        Analytics.EventBuilder builder = Analytics.builder(event);
        if (!StringUtils.isEmpty(tag)) {
            builder.put(AnalyticsParam.TAG, tag);
        }
        if (type == AdTypes.AdType.AddPrivacyTime) {
            if (FeatureFlags.getInstance().isUdsEnabled()) {
                builder.put(AnalyticsParam.MODE, "S_SECURE");
            }
            final PlanManager.PlanTier plan = PlanManager.getInstance().getCurrentPlan();
            if (plan != null) {
                builder.put(AnalyticsParam.CONTEXT, plan.name().toUpperCase(Locale.US));
            }
        }
        builder.send();
    }

    /**
     * onClick is overridden, so the string given to URLSpan is never opened; a click starts
     * PremiumActivity instead.
     */
    private static class PlanLinkSpan extends android.text.style.URLSpan {
        PlanLinkSpan() {
            super("plan");
        }

        @Override
        public void onClick(View v) {
            PremiumActivity.start(v.getContext());
        }
    }
}
