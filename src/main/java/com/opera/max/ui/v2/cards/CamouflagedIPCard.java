/*
 * Card leading to the camouflaged IP details, hidden whenever BoostManager reports VPN mode. The
 * home rule and the report provider share a check that shows the card unless the timeline is in
 * mobile mode without a Wi-Fi connection. The rule reads anyEnabled from the card state, while the
 * provider asks WebConnectionManager directly. The button is wired to CamouflagedIpClickListener,
 * and onCardClick leads to openCamouflageDetails.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.WebConnectionManager;

public class CamouflagedIPCard extends BaseCard {
    public static CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(CamouflagedIPCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state,
                                   CardRegistry.CardContext cardContext) {
            if (BoostManager.isVpnMode()) return -1;
            // visibleMobile is false only when the timeline mode is mobile and Wi-Fi is not
            // connected; mobile mode while on Wi-Fi still passes. The priority is 0 when that
            // holds and state.anyEnabled is set, otherwise -1.
            boolean visibleMobile = !UiUtils.getTimelineMode().isMobile() ||
                    ConnectivityMonitor.getInstance(context).isWifiConnected();
            return state.anyEnabled && visibleMobile ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };
    public static CardFactory.CardProvider scoreRule = new CardFactory.BaseCardProvider(CamouflagedIPCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            if (BoostManager.isVpnMode())
                return 0;
            boolean visibleMobile = !UiUtils.getTimelineMode().isMobile() ||
                    ConnectivityMonitor.getInstance(context).isWifiConnected();
            // Weight is 0.5 when any web connection is enabled and the mobile check passes,
            // otherwise 0.
            return WebConnectionManager.ensureInstance(context).isAnyEnabled() && visibleMobile ? 0.5f : 0;
        }
    };

    public static void onCardClick(View view) {
        openCamouflageDetails(view);
    }

    private static void openCamouflageDetails(View view) {
        Context context = view.getContext();

        // Unlike the other cards here, the click event is logged before navigation.
        Analytics.track(AnalyticsEvent.CARD_CAMOUFLAGED_IP_CLICKED);

        Activity parentActivity = ActivityUtils.getActivity(context);

        // Inside a ReportActivity the camouflaged IP screen opens with the enter transition.
        // Elsewhere a ReportActivity is started for the Privacy result over both data modes,
        // naming the CamouflagedIP card.
        if (parentActivity instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context,
                    BoostNotificationManager.getCamouflagedIpIntent(context));
        } else {
            ReportActivity.startWithResult(context, ReportActivity.ResultType.Privacy, DataMode.Both, CardFactory.CardId.CamouflagedIP);
        }
    }

    @Keep
    public CamouflagedIPCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(DrawableIds.camouflagedIpIcon);
        setIconTint(ColorRes.accentColor);

        titleView.setText(ResourceIds.camouflagedIpTitle);
        messageView.setText(ResourceIds.camouflagedIpMessage);

        setPrimaryButtonText(ResourceIds.detailsButton, new CamouflagedIpClickListener());

        // Showing the card is recorded with UiTracker and Analytics each time initViews runs.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.CAMOUFLAGED_IP_CARD);
        Analytics.track(AnalyticsEvent.CARD_CAMOUFLAGED_IP_DISPLAYED);
    }
}
