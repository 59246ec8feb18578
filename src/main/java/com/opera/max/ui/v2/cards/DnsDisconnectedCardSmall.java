/*
 * Shows a warning card for a selected DNS server that is not in effect, either because the plan is
 * basic or because the VPN has a disconnect reason. It registers in the AlwaysVisible category
 * with priority 500 when shown and -1 otherwise, and a report weight of 0.5 or 0. The message, the
 * button text and the click target are all picked from those two conditions, plan first, then
 * disconnect reason. onResume either posts an update when needsRefresh holds or registers the
 * DnsManager and system DNS listeners, and onPause removes them.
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
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

public class DnsDisconnectedCardSmall extends BaseCard implements CardHost {
    /**
     * Null until setHost receives a CardListener and again after onDestroy. Each lifecycle and
     * update method checks it first.
     */
    private CardListener cardHost;

    /**
     * The two reasons this card can show. The order in which they are checked lives in
     * bindCardContent, not here.
     */
    private enum ConnectionState {
        VpnDisconnected,
        NonPremium,
    }
    /**
     * While null, bindCardContent reads the plan and VPN state live. When set, this value alone
     * picks the message.
     */
    private ConnectionState connectionState;

    private AppEntry lastState;

    private final DnsManager.DnsChangeListener vpnStateListener = new DnsDisconnectedCardSmallCallback(this);

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new DnsDisconnectedCardSmallMonitorListener(this);

    @Keep
    public DnsDisconnectedCardSmall(Context context) {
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

        // Only a non-null selection leads to binding and a display event. A null one makes
        // needsRefresh true on resume.
        lastState = DnsManager.getInstance().getSelectedServer();

        if (lastState != null) {
            bindCardContent();
            Analytics.logEvent(AnalyticsEvent.CARD_DNS_DISCONNECTED_DISPLAYED);
        }
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onPause() {
        if (cardHost != null) {
            SystemDnsMonitor.getInstance().removeListener(dnsListener);
            DnsManager.getInstance().removeListener(vpnStateListener);
        }
    }

    @Override
    public void onResume() {
        if (cardHost != null) {
            if (needsRefresh()) {
                scheduleUpdate();
            } else {
                DnsManager.getInstance().addListener(vpnStateListener);
                SystemDnsMonitor.getInstance().addListener(dnsListener);
            }
        }
    }

    private boolean needsRefresh() {
        // A switch to another server package does not count as stale here, unlike the active
        // cards: only a missing selection or an active system DNS monitor does. A change in plan
        // or disconnect reason does not count either.
        return lastState == null
                || DnsManager.getInstance().getSelectedServer() == null
                || SystemDnsMonitor.getInstance().isActive();
    }

    private void scheduleUpdate() {
        if (cardHost != null) {
            post(new DnsDisconnectedCardSmallRunnable(this));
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
        // The fixed icon is tinted with the error color, which marks this card as a warning.
        iconView.setImageResource(DrawableIds.DNS_DISCONNECTED_ICON);
        setIconTint(ColorRes.ERROR_COLOR);

        titleView.setText(ResourceIds.DNS_DISCONNECTED_TITLE);

        // Example: with connectionState null and a basic plan, showPlanExpired is true. The
        // premium ribbon, message and button then win even if a disconnect reason is also set,
        // because that branch is checked first.
        final boolean showPlanExpired = connectionState == null
                ? PlanManager.getInstance().isBasic() : connectionState == ConnectionState.NonPremium;
        final boolean showPrivacyWarning = connectionState == null
                ? VpnStateController.getInstance(getContext()).hasDisconnectReason() : connectionState == ConnectionState.VpnDisconnected;

        // If neither flag holds, no message or button text is set here.
        if (showPlanExpired) {
            showRibbon(ResourceIds.BASIC_PLAN_RIBBON);
            messageView.setText(ResourceIds.DNS_DISCONNECTED_PREMIUM_MESSAGE);
            primaryButton.setText(ResourceIds.DNS_DISCONNECTED_PREMIUM_BUTTON);
        } else if (showPrivacyWarning) {
            messageView.setText(ResourceIds.DNS_DISCONNECTED_VPN_MESSAGE);
            primaryButton.setText(ResourceIds.DNS_DISCONNECTED_VPN_BUTTON);
        }
        // The button style and click listener are applied after the branch, so they are set
        // whichever text was chosen.
        applyPrimaryButtonStyle();

        setPrimaryButtonOnClickListener(new DnsDisconnectedCardSmallClickListener());
    }

    private static void handleCardClick(View v) {
        Context context = v.getContext();

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_DISCONNECTED_CLICKED);

        // Routing re-reads live state at click time. A basic plan opens the premium screen and a
        // VPN disconnect reason opens the disconnected screen. Otherwise the click only logs the
        // event.
        if (PlanManager.getInstance().isBasic()) {
            PremiumActivity.start(context);
        } else if (VpnStateController.getInstance(context).hasDisconnectReason()) {
            // The disconnect case opens the DNS-disconnected intent, not the DNS picker used by
            // the other DNS cards.
            Intent intent = BoostNotificationManager.createDnsDisconnectedIntent(context);
            boolean insideReportActivity = ActivityUtils.getActivity(context) instanceof ReportActivity;

            if (insideReportActivity) {
                ActivityUtils.startActivityWithEnterTransition(context, intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

    // Entry points for this card's listener, runnable and click classes.
    public static void dispatchCardRemoval(DnsDisconnectedCardSmall small) {
        small.removeCard();
    }

    public static void dispatchDnsSettingsChanged(DnsDisconnectedCardSmall small) {
        small.onDnsSettingsChanged();
    }

    public static void dispatchCardClick(View view) {
        handleCardClick(view);
    }

    public static void dispatchDnsStateChanged(DnsDisconnectedCardSmall small) {
        small.onDnsStateChanged();
    }

    /**
     * Overrides only getWeight, so the excluded cards come from BaseCardProvider.
     */
    public static CardFactory.CardProvider priorityDefinition = new CardFactory.BaseCardProvider(DnsDisconnectedCardSmall.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return isCardVisible(context) ? 0.5f : 0f;
        }
    };

    public static CardRegistry.CardItem cardDefinition = new CardRegistry.CardRuleBase(DnsDisconnectedCardSmall.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Priority 500 when visible and -1 otherwise, together with the AlwaysVisible
            // category. The other DNS cards return 0 in the DnsPicker category.
            return isCardVisible(context) ? 500 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    /**
     * A basic plan qualifies whatever the VPN state. Otherwise a VPN disconnect reason must be
     * set, and privacy mode blocks the card while any web connection is enabled, not only the
     * current one. An active system DNS monitor always hides it.
     */
    private static boolean isCardVisible(Context context) {
        // Example: a selected server, a non-basic plan, a disconnect reason, privacy mode not
        // compatible and some web connection enabled gives false. The same case with a basic plan
        // gives true.
        return FeatureFlags.isNotSamsungGo()
                && DnsManager.getInstance().getSelectedServer() != null
                && (PlanManager.getInstance().isBasic() || (VpnStateController.getInstance(context).hasDisconnectReason()
                && (DnsManager.isCompatibleWithPrivacyMode() || !WebConnectionManager.ensureInstance(context).isAnyEnabled())))
                && !SystemDnsMonitor.getInstance().isActive();
    }
}
