/*
 * Shows a large card about the selected DNS server while privacy mode is not compatible with it,
 * and its button opens the DNS-incompatible screen. Its priority and category come from
 * DnsIncompatibleCardSmall.placementRule and its weight from reportRule, and in a report it
 * excludes DnsIncompatibleSmall. It watches three sources: DnsManager, the system DNS monitor and
 * ClientConfiguration. onResume registers them only when the stored state is still current, and
 * onPause removes all three. All three dispatch paths end in the same needsRefresh test before
 * posting an update.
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

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;

import java.util.Collections;
import java.util.List;

public class DnsIncompatibleCardBig extends TextScalingCard implements CardHost {
    /**
     * Null until setHost receives a CardListener and again after onDestroy, which turns pause,
     * resume, update and removal into no-ops.
     */
    private CardListener cardHost;

    /**
     * Server captured at initViews. needsRefresh only tests it for null and never compares its
     * package.
     */
    private AppEntry lastState;

    private final DnsManager.DnsChangeListener vpnStateListener = new DnsIncompatibleCardBigCallback(this);

    /**
     * Configuration listener, registered last in onResume and removed first in onPause, alongside
     * the two DNS listeners.
     */
    private final ClientConfiguration.ConfigListener settingsListener = new DnsIncompatibleCardBigStateCallback(this);

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new DnsIncompatibleCardBigMonitorListener(this);

    @Keep
    public DnsIncompatibleCardBig(Context context) {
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

        lastState = DnsManager.getInstance().getSelectedServer();

        // No selection means no binding and no display event. needsRefresh then reports stale on
        // resume.
        if (lastState != null) {
            bindCardContent();
            Analytics.logEvent(AnalyticsEvent.CARD_DNS_INCOMPATIBLE_BIG_DISPLAYED);
        }
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onPause() {
        if (cardHost != null) {
            ClientConfiguration.getInstance().removeListener(settingsListener);
            SystemDnsMonitor.getInstance().removeListener(dnsListener);
            DnsManager.getInstance().removeListener(vpnStateListener);
        }
    }

    @Override
    public void onResume() {
        if (cardHost != null) {
            // A stale state posts an update and skips all three registrations, so listeners are
            // only added while the card still applies.
            if (needsRefresh()) {
                scheduleUpdate();
            } else {
                DnsManager.getInstance().addListener(vpnStateListener);
                SystemDnsMonitor.getInstance().addListener(dnsListener);
                ClientConfiguration.getInstance().addListener(settingsListener);
            }
        }
    }

    /**
     * Stale when the selection is missing or cleared, privacy mode becomes compatible, or private
     * DNS turns on, as in the small card's rule. A change of server package alone does not count.
     */
    private boolean needsRefresh() {
        // Example: a stored state, a live selection, privacy mode not compatible and private DNS
        // off gives false, so the card keeps listening. If privacy mode becomes compatible, the
        // result flips to true. Private DNS is checked through isPrivateDnsActive, not the
        // isActive used by the other DNS cards.
        return lastState == null
                || DnsManager.getInstance().getSelectedServer() == null
                || DnsManager.isCompatibleWithPrivacyMode()
                || SystemDnsMonitor.getInstance().isPrivateDnsActive();
    }

    private void scheduleUpdate() {
        if (cardHost != null) {
            post(new DnsIncompatibleCardBigRunnable(this));
        }
    }

    private void removeCard() {
        if (cardHost != null) {
            cardHost.requestCardRemoval(this);
        }
    }

    /**
     * Reached through dispatchVpnStateChanged. It runs the same staleness test as the other two
     * handlers.
     */
    private void onVpnStateChanged() {
        if (needsRefresh()) {
            scheduleUpdate();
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
        iconView.setImageResource(DrawableIds.DNS_BIG_ICON);

        titleView.setText(ResourceIds.DNS_INCOMPATIBLE_TITLE);

        // The message is the info string and the hint string joined with a single space.
        String infoMessage = getContext().getString(ResourceIds.DNS_INCOMPATIBLE_MESSAGE);
        String hintMessage = getContext().getString(ResourceIds.DNS_INCOMPATIBLE_HINT);
        messageView.setText(infoMessage + " " + hintMessage);

        setPrimaryButtonText(ResourceIds.DNS_CARD_BUTTON, new DnsIncompatibleBigClickListener());
    }

    private static void handleCardClick(View v) {
        Context context = v.getContext();

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_INCOMPATIBLE_BIG_CLICKED);

        // The click opens the DNS-incompatible intent rather than the DNS picker used by the
        // active and selection cards.
        Intent intent = BoostNotificationManager.createDnsIncompatibleIntent(context);
        boolean insideReportActivity = ActivityUtils.getActivity(context) instanceof ReportActivity;

        // Inside ReportActivity the screen opens with an enter transition, and otherwise with
        // plain startActivity.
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

    public static void dispatchCardRemoval(DnsIncompatibleCardBig big) {
        big.removeCard();
    }

    public static void dispatchDnsSettingsChanged(DnsIncompatibleCardBig big) {
        big.onDnsSettingsChanged();
    }

    public static void dispatchVpnStateChanged(DnsIncompatibleCardBig big) {
        big.onVpnStateChanged();
    }

    public static void dispatchDnsStateChanged(DnsIncompatibleCardBig big) {
        big.onDnsStateChanged();
    }

    public static CardFactory.CardProvider priorityDefinition = new CardFactory.BaseCardProvider(DnsIncompatibleCardBig.class) {
        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.DnsIncompatibleSmall);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // The weight comes from DnsIncompatibleCardSmall's report rule, so both sizes share
            // one visibility test.
            return DnsIncompatibleCardSmall.reportRule.getWeight(context, reportParams);
        }
    };

    public static CardRegistry.CardItem cardDefinition = new CardRegistry.CardRuleBase(DnsIncompatibleCardBig.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return DnsIncompatibleCardSmall.placementRule.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return DnsIncompatibleCardSmall.placementRule.getCategory();
        }
    };

}
