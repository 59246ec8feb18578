/*
 * Shows a large card asking the user to pick a DNS server. It appears under DnsCardSmall's rule:
 * priority, category and weight all come from DnsCardSmall, and in a report it excludes both
 * DnsSmall and DnsProviderSmall. initViews sets fixed texts and logs a display event, and adds a
 * colored ribbon when the plan is basic. The card only watches the system DNS monitor. onResume
 * posts an update at once if the monitor is already active, and otherwise registers a listener,
 * which onPause removes.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class DnsCardBig extends TextScalingCard implements CardHost {
    /**
     * Delegates to DnsCardSmall, so changing DnsCardSmall.isCardVisible changes when this card
     * shows as well.
     */
    public static CardRegistry.CardItem cardDefinition = new CardRegistry.CardRuleBase(DnsCardBig.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return DnsCardSmall.cardDefinition.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return DnsCardSmall.cardDefinition.getCategory();
        }
    };

    public static CardFactory.CardProvider priorityDefinition = new CardFactory.BaseCardProvider(DnsCardBig.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return DnsCardSmall.priorityDefinition.getWeight(context, reportParams);
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Arrays.asList(
                    CardFactory.CardId.DnsSmall,
                    CardFactory.CardId.DnsProviderSmall
            );
        }
    };

    /**
     * Null until setHost gets a CardListener and again after onDestroy. Each lifecycle and update
     * method checks it first.
     */
    private CardListener cardHost;

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new DnsCardBigMonitorCallback(this);

    @Keep
    public DnsCardBig(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object cardListener) {
        if (cardListener instanceof CardListener) {
            cardHost = (CardListener) cardListener;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        PlanManager planManager = PlanManager.getInstance();
        // The ribbon and its two-color styling appear only when isBasic returns true.
        boolean isPremiumPlan = planManager.isBasic();
        if (isPremiumPlan) {
            showRibbon(ResourceIds.BASIC_PLAN_RIBBON);
            setRibbonColors(ContextCompat.getColor(getContext(), ColorRes.RIBBON_COLOR_START),
                    ContextCompat.getColor(getContext(), ColorRes.ACCENT_COLOR));
        }

        // The texts are fixed resources that do not depend on the selected server, so nothing here
        // needs a refresh when the selection changes.
        iconView.setImageResource(DrawableIds.DNS_BIG_ICON);
        titleView.setText(ResourceIds.DNS_BIG_TITLE);
        messageView.setText(ResourceIds.DNS_BIG_MESSAGE);
        setPrimaryButtonText(ResourceIds.DNS_CARD_BUTTON, new DnsCardBigClickListener());

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_BIG_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onPause() {
        if (cardHost != null) {
            SystemDnsMonitor.getInstance().removeListener(dnsListener);
        }
    }

    @Override
    public void onResume() {
        if (cardHost != null) {
            // An active monitor fails DnsCardSmall's visibility test, so an update is posted
            // instead of a listener being added.
            if (isDnsProtected()) {
                scheduleUpdate();
            } else {
                SystemDnsMonitor.getInstance().addListener(dnsListener);
            }
        }
    }

    /**
     * Only the system DNS monitor is tested. A server selection made while the card is shown does
     * not start a refresh from this card.
     */
    private boolean isDnsProtected() {
        return SystemDnsMonitor.getInstance().isActive();
    }

    private void scheduleUpdate() {
        if (cardHost != null) {
            post(new DnsCardBigRunnable(this));
        }
    }

    private void removeCard() {
        if (cardHost != null) {
            cardHost.requestCardRemoval(this);
        }
    }

    /**
     * Called through dispatchDnsStateChanged. It posts an update only once the monitor reports
     * active, and ignores other changes.
     */
    private void onDnsStateChanged() {
        if (isDnsProtected()) {
            scheduleUpdate();
        }
    }

    private static void handleCardClick(View v) {
        Context context = v.getContext();

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_BIG_CLICKED);

        Intent intent = BoostNotificationManager.createDnsPickerIntent(context);
        boolean insideReportActivity = ActivityUtils.getActivity(context) instanceof ReportActivity;

        // Inside ReportActivity the picker opens with an enter transition, and elsewhere with
        // plain startActivity.
        if (insideReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // Entry points for this card's listener, runnable and click classes.
    public static void dispatchCardRemoval(DnsCardBig big) {
        big.removeCard();
    }

    public static void dispatchDnsStateChanged(DnsCardBig big) {
        big.onDnsStateChanged();
    }

    public static void dispatchCardClick(View view) {
        handleCardClick(view);
    }

}
