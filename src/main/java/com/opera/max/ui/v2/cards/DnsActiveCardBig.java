/*
 * Shows a large card naming the selected DNS server app, and its button opens the DNS picker. Its
 * placement priority, category and report weight all come from DnsActiveCardSmall, and in a report
 * it excludes that small card, so the two rules stay in step. initViews stores the selected server
 * in lastState and binds the views only when a server exists. onResume either posts an update
 * right away, if needsRefresh finds that state stale, or registers the DnsManager and system DNS
 * listeners, which onPause removes. Every lifecycle and update path does nothing once onDestroy
 * has cleared the host.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.dns.AppEntry;
import app.dns.DnsManager;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;

import java.util.Collections;
import java.util.List;

public class DnsActiveCardBig extends TextScalingCard implements CardHost {
    public static CardRegistry.CardItem cardDefinition = new CardRegistry.CardRuleBase(DnsActiveCardBig.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return DnsActiveCardSmall.cardDefinition.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return DnsActiveCardSmall.cardDefinition.getCategory();
        }
    };

    public static CardFactory.CardProvider priorityDefinition = new CardFactory.BaseCardProvider(DnsActiveCardBig.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return DnsActiveCardSmall.priorityDefinition.getWeight(context, reportParams);
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.DnsActiveSmall);
        }
    };

    /**
     * Set only when setHost receives a CardListener. It stays null before that and after
     * onDestroy, and every lifecycle and update method checks it first.
     */
    private CardListener cardHost;

    /**
     * Server captured in initViews. needsRefresh compares its package name with the current
     * selection to detect a switch to another server.
     */
    private AppEntry lastState;

    private final DnsManager.DnsChangeListener vpnStateListener = new DnsActiveCardBigCallback(this);

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new DnsActiveCardBigMonitorListener(this);

    @Keep
    public DnsActiveCardBig(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object cardListener) {
        // A host of any other type is ignored, and the previous value, possibly null, is kept.
        if (cardListener instanceof CardListener) {
            cardHost = (CardListener) cardListener;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        lastState = DnsManager.getInstance().getSelectedServer();

        // With no selection, nothing is bound and no display event is logged. The null lastState
        // then makes needsRefresh true on the next onResume.
        if (lastState != null) {
            bindCardContent();
            Analytics.logEvent(AnalyticsEvent.CARD_DNS_ACTIVE_BIG_DISPLAYED);
        }
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onPause() {
        // Removal uses the same host check as registration in onResume, so listeners are only
        // removed where they could have been added.
        if (cardHost != null) {
            SystemDnsMonitor.getInstance().removeListener(dnsListener);
            DnsManager.getInstance().removeListener(vpnStateListener);
        }
    }

    @Override
    public void onResume() {
        if (cardHost != null) {
            // A stale state skips listener registration and posts the update instead, so listeners
            // are only added while the card still matches.
            if (needsRefresh()) {
                scheduleUpdate();
            } else {
                DnsManager.getInstance().addListener(vpnStateListener);
                SystemDnsMonitor.getInstance().addListener(dnsListener);
            }
        }
    }

    private boolean needsRefresh() {
        AppEntry providerState = DnsManager.getInstance().getSelectedServer();

        // Example: stored package A and selected package B gives true. The same package with the
        // system DNS monitor inactive gives false. An active system DNS monitor gives true
        // whatever the selection.
        return (lastState == null
                || providerState == null
                || !StringUtils.equals(lastState.packageName, providerState.packageName)
                || SystemDnsMonitor.getInstance().isActive());
    }

    private void scheduleUpdate() {
        if (cardHost != null) {
            // post queues the runnable on the view rather than running it inline, so it runs after
            // the current listener or lifecycle call returns.
            post(new DnsActiveCardRunnable(this));
        }
    }

    private void removeCard() {
        if (cardHost != null) {
            cardHost.requestCardRemoval(this);
        }
    }

    private void onDnsSettingsChanged() {
        if (needsRefresh()) {
            scheduleUpdate();
        }
    }

    private void onDnsStateChanged() {
        if (needsRefresh()) {
            scheduleUpdate();
        }
    }

    private void bindCardContent() {
        // The two image views differ: iconView gets the fixed DNS-active drawable, and icon gets
        // the selected app's own icon.
        iconView.setImageResource(DrawableIds.DNS_ACTIVE_ICON);
        icon.setImageDrawable(lastState.loadIcon(getContext()));
        icon.setVisibility(View.VISIBLE);

        // The title is picked by whether the label contains "DNS". A label "Example DNS" takes the
        // named-DNS title and "Example" takes the plain one, and both receive the label as format
        // argument.
        int titleStringId = lastState.label.contains("DNS") ? ResourceIds.DNS_ACTIVE_TITLE_NAMED_DNS : ResourceIds.DNS_ACTIVE_TITLE;
        titleView.setText(getContext().getString(titleStringId, lastState.label));
        messageView.setText(getContext().getString(ResourceIds.DNS_ACTIVE_MESSAGE, lastState.label));

        setPrimaryButtonText(ResourceIds.DNS_CARD_BUTTON, new DnsActiveCardBigClickListener());
    }

    private static void handleCardClick(View v) {
        Context context = v.getContext();

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_ACTIVE_BIG_CLICKED);

        Intent intent = BoostNotificationManager.createDnsPickerIntent(context);
        boolean insideReportActivity = ActivityUtils.getActivity(context) instanceof ReportActivity;

        // Inside ReportActivity the picker opens with an enter transition. From any other context
        // it opens with a plain startActivity.
        if (insideReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // Entry points for this card's listener, runnable and click classes.
    public static void dispatchCardClick(View view) {
        handleCardClick(view);
    }

    public static void dispatchDnsStateChanged(DnsActiveCardBig big) {
        big.onDnsStateChanged();
    }

    public static void dispatchCardRemoval(DnsActiveCardBig big) {
        big.removeCard();
    }

    public static void dispatchDnsSettingsChanged(DnsActiveCardBig big) {
        big.onDnsSettingsChanged();
    }

}
