/*
 * Shows a result card that offers to add boost time, with the message and click target set by the
 * boost kind and data mode that the descriptor's bind passes in. bindContent sets the fixed
 * content and records a display. setMode picks the message, and a click opens the mobile or Wi-Fi
 * savings report or the stealth report for the stored mode.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import meters.TimerKind;
import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Analytics;
import com.opera.max.web.ReportIntents;

public class FeelingLuckyCard extends TemplateCard {

    public static ResultCards.ResultDescriptor cardType = new ResultCards.ResultDescriptorBase(FeelingLuckyCard.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams params) {
            if ((params.isSavingsTimerNotReport() || params.isStealthNotReport()) && params.getBoostState().isActive(true)) {
                return 0.5f;
            }
            return 0.0f;
        }

        @Override
        public void bind(View view, ResultActivity.LaunchParams params) {
            // The cast is unchecked, so the view handed in must be a FeelingLuckyCard.
            FeelingLuckyCard card = (FeelingLuckyCard) view;
            card.setMode(params.boostType, params.timeline);
        }
    };

    /**
     * Defaults to the savings timer until setMode runs; with timeline still null, a click then
     * opens the Wi-Fi savings report, since null never equals Mobile.
     */
    private TimerKind boostMode = TimerKind.SavingsTimerMeter;
    private DataMode timeline;

    @Keep
    public FeelingLuckyCard(Context context) {
        super(context);
    }

    public FeelingLuckyCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeelingLuckyCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FeelingLuckyCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setMode(TimerKind boostMode, DataMode timeline) {
        this.boostMode = boostMode;
        this.timeline = timeline;

        // Any other timer kind leaves the message as it was.
        if (boostMode == TimerKind.SavingsTimerMeter) {

            message.setText(R.string.v2_feeling_lucky_savings_card_message);
        } else if (boostMode == TimerKind.StealthTimerMeter) {
            message.setText(R.string.v2_feeling_lucky_protection_card_message);
        }
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        icon.setImageResource(R.drawable.ic_dice_white_48x48);
        setImageBgColorResource(R.color.v2_boost_green);
        title.setText(R.string.v2_feeling_lucky_card_title);
        primaryButton.setText(R.string.v2_add_time);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Analytics.track(context, Analytics.AnalyticsEvent.CARD_FEELING_LUCKY_CLICKED);

                // intent stays null for any timer kind other than the two handled, and then the
                // click only logs the event.
                Intent intent = null;
                if (boostMode == TimerKind.SavingsTimerMeter) {
                    if (DataMode.Mobile == timeline) {
                        intent = ReportIntents.mobileSavings(context);
                    } else {
                        intent = ReportIntents.wifiSavings(context);
                    }
                } else if (boostMode == TimerKind.StealthTimerMeter) {
                    intent = ReportIntents.stealth(context);
                }

                if (intent != null) {
                    ActivityTransitions.launch(context, intent);
                }
            }
        });

        // The feature is recorded on every bind, together with the displayed event.
        AnalyticsTracker.getInstance().record(AnalyticsTracker.Feature.FEELING_LUCKY_CARD);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_FEELING_LUCKY_DISPLAYED);
    }
}
