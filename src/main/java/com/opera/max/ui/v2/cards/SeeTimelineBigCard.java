/*
 * Shows a large card inviting the user to open the data timeline for mobile or Wi-Fi. Each
 * constructor inflates the layout through initViews, which starts in mobile mode and logs a
 * display event. setDataMode swaps the text and artwork and rebinds the overlay click, which is
 * debounced and runs 250 ms later to log the click and open the timeline with a transition. One
 * descriptor places the card in the card registry by data availability; the other weights it on
 * the result screen.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.AnalyticsTracker;
import app.ui.ActivityUtils;
import com.opera.max.ui.v2.SavingsManager;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Analytics;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ReportIntents;

import java.util.Arrays;
import java.util.List;

public class SeeTimelineBigCard extends FrameLayout {

    @Keep
    public SeeTimelineBigCard(Context context) {
        super(context);
        // Every constructor calls initViews, so the views exist before any setter is used.
        initViews();
    }

    public SeeTimelineBigCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SeeTimelineBigCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @SuppressLint("NewApi")
    public SeeTimelineBigCard(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Set by initViews; null until the layout is inflated.
     */
    protected ImageView image;
    protected TextView message;

    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.v2_card_see_timeline_big, this, true);

        image = (ImageView) findViewById(R.id.v2_card_see_timeline_big_image);
        message = (TextView) findViewById(R.id.v2_card_see_timeline_big_message);

        // Mobile is the default so the card has content and a click handler before a descriptor
        // binds the real mode.
        setDataMode(DataMode.Mobile);

        // Logged from construction, so each new instance counts as one display.
        AnalyticsTracker.getInstance().track(AnalyticsTracker.Event.SEE_TIMELINE_BIG_CARD);
        Analytics.logEvent(getContext(), Analytics.AnalyticsEvent.CARD_SEE_TIMELINE_BIG_DISPLAYED);
    }

    public void setDataMode(final DataMode dataMode) {
        // Any mode other than Mobile gets the Wi-Fi text and artwork.
        if (dataMode == DataMode.Mobile) {
            message.setText(R.string.v2_see_timeline_card_big_mobile_message);
            image.setBackgroundResource(R.drawable.v2_card_top_background_blue);
            image.setImageResource(R.drawable.v2_card_see_timeline_big_mobile);
        } else {
            message.setText(R.string.v2_see_timeline_card_big_wifi_message);
            image.setBackgroundResource(R.drawable.v2_card_top_background_turquoise);
            image.setImageResource(R.drawable.v2_card_see_timeline_big_wifi);
        }

        // Each call replaces the overlay listener; the listener keeps the dataMode passed to this
        // call.
        findViewById(R.id.v2_card_see_timeline_big_overlay).setOnClickListener(
                new ActivityUtils.DebouncedClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The launch is posted on this view to run 250 ms after the debounced tap.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Context context = v.getContext();

                                Analytics.logEvent(context, Analytics.AnalyticsEvent.CARD_SEE_TIMELINE_BIG_CLICKED);

                                // Wifi passes 24 to the timeline intent; every other mode passes
                                // 23.
                                Intent intent = ReportIntents.getTimelineIntent(context,
                                        dataMode == DataMode.Wifi ? 24 : 23);
                                ActivityTransitions.startWithTransition(context, intent);
                            }
                        }, 250L);
                    }
                }));
    }

    public static CardRegistry.CardDescriptor timelineDescriptor = new CardRegistry.CardDescriptorBase(SeeTimelineBigCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Priority 0 only when SavingsManager reports usage data for the card's timeline,
            // otherwise -1.
            return TimeSpan.hasData(SavingsManager.getInstance(context).getUsage(cardState.timeline))
                    ? 0
                    : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Usage;
        }

        @Override
        public void bind(View card, CardRegistry.CardState cardState) {
            ((SeeTimelineBigCard) card).setDataMode(cardState.timeline);
        }
    };

    public static ReportTracker.ResultDescriptor bigCardDescriptor = new ReportTracker.ResultDescriptorBase(SeeTimelineBigCard.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams launchParams) {
            // Weight is 0 with no usage data. With data it is 0.25 when none of the savings-timer,
            // stealth or stealth-scan flags holds, and 0.5 if any holds; for example, stealth scan
            // on with data gives 0.5.
            TimeSpan dataUsage = SavingsManager.getInstance(context).getUsage(launchParams.timeline);
            return !TimeSpan.hasData(dataUsage) ? 0f
                    : (!launchParams.isSavingsTimerNotReport() && !launchParams.isStealthNotReport() && !launchParams.isStealthScanOn() ? 0.25f
                    : 0.5f);
        }

        @Override
        public void bind(View card, ResultActivity.LaunchParams launchParams) {
            ((SeeTimelineBigCard) card).setDataMode(launchParams.timeline);
        }

        @Override
        public List<ReportTracker.ResultAction> getActions(ResultActivity.LaunchParams launchParams) {
            // The card offers a single SeeTimeline action.
            return Arrays.asList(ReportTracker.ResultAction.SeeTimeline);
        }
    };

}
