/*
 * Shows a card linking to the mobile or Wi-Fi timeline. It is offered only when the timeline for
 * the current mode or period started today. setDataMode, called from both bind paths, updates the
 * message, the icon and the button listener together so they always match one mode. Clicking the
 * button opens an intent built from a mode-dependent action code and logs an analytics event.
 * onCloseClick finishes the hosting activity.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BoostNotificationManager;
import res.Colors;
import res.Drawables;
import res.Strings;
import app.ui.ActivityUtils;

public class SeeTimelineCard extends BaseCard {

    public static CardRegistry.CardItem timelineSpec = new CardRegistry.CardRuleBase(SeeTimelineCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            long timelineStart = AppSettings.getInstance(context).getTimelineStart(state.dataMode);
            // Priority is 0 when the timeline for this data mode started today, and -1 otherwise.
            return !TimeSpan.isToday(timelineStart) ? -1 : 0;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            SeeTimelineCard card = (SeeTimelineCard)view;
            card.setDataMode(state.dataMode);
        }
    };

    public static CardFactory.CardProvider timelineRelevanceSpec = new CardFactory.BaseCardProvider(SeeTimelineCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            long timelineStart = AppSettings.getInstance(context).getTimelineStart(params.period);
            // When the timeline started today, the weight is 0.5 with privacy scan on and 0.25
            // otherwise; any other start date gives 0.
            return !TimeSpan.isToday(timelineStart) ? 0.0f :
                (params.isPrivacyScanOn() ? 0.5f : 0.25f);
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            SeeTimelineCard card = (SeeTimelineCard)view;
            // The report period is passed straight through as the card's data mode.
            card.setDataMode(params.period);
        }
    };

    @Keep
    public SeeTimelineCard(Context context) {
        super(context);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateImage(DataMode dataMode) {
        // Every mode other than Mobile, including Both, gets the Wi-Fi icon.
        if (dataMode == DataMode.Mobile) {
            iconView.setImageResource(Drawables.iconMobileTimeline);
        } else {
            iconView.setImageResource(Drawables.iconWifiTimeline);
        }
    }

    private void updateLabel(DataMode dataMode) {
        if (dataMode == DataMode.Mobile) {
            messageView.setText(Strings.mobileTimelineMessage);
        } else {
            messageView.setText(Strings.wifiTimelineMessage);
        }
    }

    @SuppressWarnings({"unused", "UnusedParameters"})
    public static void onDetailsClick(SeeTimelineCard card, DataMode dataMode, View view) {
        card.openTimeline(dataMode, view);
    }

    @SuppressWarnings({"unused", "UnusedParameters"})
    public static void onCloseClick(SeeTimelineCard card, View view) {
        card.closeActivity(view);
    }

    /**
     * Does nothing when the card's context does not resolve to an activity.
     */
    private void closeActivity(View view) {
        Activity activity = ActivityUtils.getActivity(getContext());
        if (activity != null) {
            activity.finish();
        }
    }

    private void openTimeline(DataMode dataMode, View view) {
        // Wifi uses one action code, and every other mode uses the other.
        int actionCode = (dataMode == DataMode.Wifi ? 42 : 41);

        Intent intent = BoostNotificationManager.getIntentForCode(getContext(), actionCode);

        ActivityUtils.startActivityWithEnterTransition(getContext(), intent);

        Analytics.logEvent(AnalyticsEvent.CARD_SEE_TIMELINE_SEE_DETAILS_CLICKED);
    }

    private void bindClickListener(DataMode dataMode) {
        // Replaced on each setDataMode call so the listener always carries the current mode.
        setPrimaryButtonOnClickListener(new SeeTimelineCardClickListener(this, dataMode));
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(Drawables.iconMobileTimeline);
        setIconTint(Colors.colorPrimary);
        titleView.setText(Strings.seeTimelineTitle);
        // Mobile text and a listener without a mode are the defaults until setDataMode replaces
        // them.
        messageView.setText(Strings.mobileTimelineMessage);
        setPrimaryButtonText(Strings.seeDetails, new SeeTimelineClickListener(this));

        // Records the shown event and logs the display analytics every time initViews runs.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.SEE_TIMELINE_CARD);

        Analytics.logEvent(AnalyticsEvent.CARD_SEE_TIMELINE_DISPLAYED);
    }

    public void setDataMode(DataMode dataMode) {
        updateLabel(dataMode);
        updateImage(dataMode);
        bindClickListener(dataMode);
    }
}
