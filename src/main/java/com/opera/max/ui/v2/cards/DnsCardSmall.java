/*
 * Shows a small card prompting the user to pick a DNS server when none is selected, and its button
 * opens the DNS picker. isCardVisible feeds both the registry priority (0 or -1) and the report
 * weight (0.5 or 0), and DnsCardBig copies those values. In a report this card excludes DnsBig and
 * DnsProviderSmall. Like DnsCardBig, it reacts only to the system DNS monitor. onResume posts an
 * update if the monitor is already active and otherwise registers a listener, which onPause
 * removes.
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
import com.opera.max.util.FeatureFlags;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WebConnectionManager;

import app.dns.DnsManager;

import java.util.Arrays;
import java.util.List;

public class DnsCardSmall extends BaseCard implements CardHost {
    /**
     * Null until setHost receives a CardListener and again after onDestroy, which makes the
     * lifecycle and update methods no-ops.
     */
    private CardListener cardHost;

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new DnsCardSmallMonitorListener(this);

    @Keep
    public DnsCardSmall(Context context) {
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
        // When isBasic is true the ribbon is shown with default colors. Unlike DnsCardBig, no
        // custom ribbon colors are set.
        boolean isPremiumPlan = planManager.isBasic();
        if (isPremiumPlan) {
            showRibbon(ResourceIds.BASIC_PLAN_RIBBON);
        }

        iconView.setImageResource(DrawableIds.DNS_SMALL_ICON);
        // The fixed small icon is tinted with the accent color. DnsCardBig leaves its icon
        // untinted.
        setIconTint(ColorRes.ACCENT_COLOR);
        titleView.setText(ResourceIds.DNS_SMALL_TITLE);
        messageView.setText(ResourceIds.DNS_SMALL_MESSAGE);
        setPrimaryButtonText(ResourceIds.DNS_CARD_BUTTON, new DnsCardSmallClickListener());

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_SMALL_DISPLAYED);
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
            // An active monitor means isCardVisible would now be false, so an update is posted
            // instead of a listener being registered.
            if (isDnsProtected()) {
                scheduleUpdate();
            } else {
                SystemDnsMonitor.getInstance().addListener(dnsListener);
            }
        }
    }

    private boolean isDnsProtected() {
        return SystemDnsMonitor.getInstance().isActive();
    }

    private void scheduleUpdate() {
        if (cardHost != null) {
            post(new DnsCardSmallRunnable(this));
        }
    }

    private void removeCard() {
        if (cardHost != null) {
            cardHost.requestCardRemoval(this);
        }
    }

    /**
     * Called through dispatchDnsStateChanged. It acts only when the monitor has turned active.
     */
    private void onDnsStateChanged() {
        if (isDnsProtected()) {
            scheduleUpdate();
        }
    }

    private static void handleCardClick(View v) {
        Context context = v.getContext();

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_SMALL_CLICKED);

        Intent intent = BoostNotificationManager.createDnsPickerIntent(context);
        boolean insideReportActivity = ActivityUtils.getActivity(context) instanceof ReportActivity;

        // Inside ReportActivity the picker starts with an enter transition, and otherwise with
        // plain startActivity.
        if (insideReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // Entry points for this card's listener, runnable and click classes.
    public static void dispatchCardRemoval(DnsCardSmall small) {
        small.removeCard();
    }

    public static void dispatchDnsStateChanged(DnsCardSmall small) {
        small.onDnsStateChanged();
    }

    public static void dispatchCardClick(View view) {
        handleCardClick(view);
    }

    public static CardFactory.CardProvider priorityDefinition = new CardFactory.BaseCardProvider(DnsCardSmall.class) {
        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Arrays.asList(
                    CardFactory.CardId.DnsBig,
                    CardFactory.CardId.DnsProviderSmall
            );
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Example: no server selected, privacy mode compatible and the monitor inactive gives
            // 0.5. Any selected server gives 0.
            return isCardVisible(context) ? 0.5f : 0f;
        }
    };

    public static CardRegistry.CardItem cardDefinition = new CardRegistry.CardRuleBase(DnsCardSmall.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Returns 0 when visible and -1 when not. DnsCardBig returns this same value.
            return isCardVisible(context) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.DnsPicker;
        }
    };

    /**
     * Requires that no server be selected, which excludes DnsActiveCardSmall and
     * DnsDisconnectedCardSmall, since both require a selection. Example: no selection, privacy
     * mode not compatible and the current web connection active gives false.
     */
    private static boolean isCardVisible(Context context) {
        return FeatureFlags.isNotSamsungGo()
                && DnsManager.getInstance().getSelectedServer() == null
                && (DnsManager.isCompatibleWithPrivacyMode() || !WebConnectionManager.ensureInstance(context).isCurrentActive())
                && !SystemDnsMonitor.getInstance().isActive();
    }
}
