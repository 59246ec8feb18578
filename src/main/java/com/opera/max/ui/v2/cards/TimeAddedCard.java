/*
 * Shows a privacy-report card that states how much protection time was added and counts down the
 * time left on the boost timer. Its provider gives weight 3.1 only for privacy reports in the
 * AddTime or AddTimeAnimate format, and bindView passes the report parameters to setup, which
 * writes the title. updateTimeText builds the message from the timer's formatted remaining time
 * and reschedules itself through a LooperTask at the interval the formatter returns. It runs on
 * resume and on each timer notification, while onPause removes the timer listener and cancels the
 * pending tick.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.BoostNotificationManager;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

public class TimeAddedCard extends BaseCard implements CardHost {
    public static CardFactory.CardProvider timeAddedSpec = new CardFactory.BaseCardProvider(TimeAddedCard.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // For example, a privacy report in AddTimeAnimate format gets 3.1, and any other
            // format or report type gets 0.0, which keeps the card out.
            if (reportParams.isPrivacy()) {
                if (reportParams.format == ReportActivity.ResultFormat.AddTime || reportParams.format == ReportActivity.ResultFormat.AddTimeAnimate) {
                    return 3.1f;
                }
            }
            return 0.0f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            ((TimeAddedCard) view).setup(reportParams);
        }
    };
    private final BaseTimer.TimerListener boostListener = new TimeAddedBoostListener(this);
    /**
     * Self-rescheduling tick: each run calls updateTimeText, which schedules the next run only
     * while the timer returns a formatted time.
     */
    private final LooperTask countdownTimer = new LooperTask() {

        @Override
        protected void execute() {
            TimeAddedCard.this.updateTimeText();
        }
    };
    /**
     * A single listener instance, attached only when the button turns visible and cleared when it
     * hides.
     */
    private final View.OnClickListener clickListener = new TimeAddedClickListener();

    @Keep
    public TimeAddedCard(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object obj) {
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.iconView.setImageResource(ResourceIds2.time_added_icon);
        this.setIconTint(ColorRes.time_added_tint);
        applyPrimaryButtonStyle();
        this.primaryButton.setText(ResourceMapper.getSettingsStringId(PromoStringKey.v2_add_time));
        // The button starts hidden; updateTimeText reveals it once the timer allows time to be
        // added.
        this.primaryButton.setVisibility(View.GONE);
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.ADD_TIME_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_ADD_TIME_DISPLAYED);
    }

    /**
     * Static entry for the click listener; it opens the add-time screen with an enter transition.
     */
    public static void openNotifications(View view) {
        startNotificationIntent(view);
    }

    public static void onBoostUpdate(TimeAddedCard timeAddedCard, BaseTimer baseTimer) {
        timeAddedCard.refreshOnBoost(baseTimer);
    }

    /**
     * The timer argument is not used; updateTimeText always reads the timer again from
     * BoostTimerManager.
     */
    private void refreshOnBoost(BaseTimer baseTimer) {
        updateTimeText();
    }

    private static void startNotificationIntent(View view) {
        ActivityUtils.startActivityWithEnterTransition(view.getContext(), BoostNotificationManager.getAddTimeIntent(view.getContext()));
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        BoostTimerManager.getInstance().getTimer().removeListener(this.boostListener);
        // Cancelling the task stops the countdown from updating the card while it is paused.
        this.countdownTimer.cancel();
    }

    @Override
    public void onResume() {
        BoostTimerManager.getInstance().getTimer().addListener(this.boostListener);
        this.updateTimeText();
    }

    /*package*/
    void setup(ReportActivity.ReportParams params) {
        // Formats params.timeAdded as a full duration and substitutes it for %s in the header
        // string.
        String days = TimeSpanFormatter.formatDurationFull(getContext(), params.timeAdded, false, false, false);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getContext().getString(com.opera.max.util.ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_PS_ADDED_TO_PRIVACY_PROTECTION_TIME_HEADER)));
        StringUtils.replacePlaceholder(stringBuilder, "%s", days);
        this.titleView.setText(stringBuilder);
    }

    private void updateTimeText() {
        SpannableStringBuilder messageText = new SpannableStringBuilder(this.getContext().getString(com.opera.max.util.ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_YOUR_PRIVACY_PROTECTION_EXPIRES_IN_PS)));
        BaseTimer boostTimer = BoostTimerManager.getInstance().getTimer();
        TimeFormatter.FormattedTime formattedTimer = boostTimer.formatRemaining(TimeFormatter.AppearanceSpec.NORMAL);
        // When the timer gives no formatted time, a zero duration is shown and no tick is
        // scheduled, so the countdown stays still until the next resume or timer notification.
        if (formattedTimer != null) {
            StringUtils.replacePlaceholder(messageText, "%s", formattedTimer.text, new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), ColorRes.highlight)));
            this.countdownTimer.schedule(formattedTimer.updateInterval);
        } else {
            StringUtils.replacePlaceholder(messageText, "%s", TimeFormatter.formatDuration(0L, TimeFormatter.AppearanceSpec.NORMAL), new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), ColorRes.highlight)));
        }
        // The visibility checks change the button and its listener only on a transition, so
        // repeated ticks do not re-attach the listener.
        if (BoostTimerManager.getInstance().getTimer().canAddTime()) {
            messageText = messageText.append(" ").append(this.getContext().getString(com.opera.max.util.ResourceMapper.getSettingsStringId(PromoStringKey.SS_ADD_MORE_TIME_TO_STAY_PROTECTED)));
            if (this.primaryButton.getVisibility() != View.VISIBLE) {
                this.primaryButton.setVisibility(View.VISIBLE);
                this.setPrimaryButtonOnClickListener(this.clickListener);
            }
        } else if (this.primaryButton.getVisibility() != View.GONE) {
            this.primaryButton.setVisibility(View.GONE);
            this.clearClickListener();
        }
        this.messageView.setText(messageText);
    }

}
