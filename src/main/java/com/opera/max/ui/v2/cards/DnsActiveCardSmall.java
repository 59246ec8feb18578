/*
 * Shows a small card naming the selected DNS server app, with a button that opens the DNS picker.
 * isCardVisible drives both the registry priority (0 or -1) and the report weight (0.5 or 0).
 * DnsActiveCardBig reuses both values, and each card excludes the other from a report. initViews
 * stores the selected server in lastState, which sets the icon and text. onResume checks that
 * state against live values and then either posts an update or registers the DnsManager and system
 * DNS listeners, which onPause removes. Both dispatch paths used by those listeners lead to the
 * same needsRefresh test.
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
import app.resources.ResourceIds;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import java.util.Collections;
import java.util.List;

public class DnsActiveCardSmall extends BaseCard implements CardHost {
    public static CardRegistry.CardItem cardDefinition = new CardRegistry.CardRuleBase(DnsActiveCardSmall.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Returns 0 when isCardVisible holds and -1 otherwise. DnsActiveCardBig returns this
            // same value for its own priority.
            return isCardVisible(context) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.DnsPicker;
        }
    };

    public static CardFactory.CardProvider priorityDefinition = new CardFactory.BaseCardProvider(DnsActiveCardSmall.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Example: a selected server while the system DNS monitor is active makes
            // isCardVisible false, so the weight is 0.
            return isCardVisible(context) ? 0.5f : 0f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.DnsActiveBig);
        }
    };

    /**
     * Null until setHost gets a CardListener and again after onDestroy. While it is null, pause,
     * resume, update and removal all do nothing.
     */
    private CardListener cardHost;

    /**
     * Selected server captured at initViews. It is compared by package name against the live
     * selection in needsRefresh.
     */
    private AppEntry lastState;

    private final DnsManager.DnsChangeListener vpnStateListener = new DnsActiveSmallStatusCallback(this);

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new DnsActiveMonitorCallback(this);

    @Keep
    public DnsActiveCardSmall(Context context) {
        super(context);
    }

    /**
     * A server is selected, no VPN disconnect reason is set and the plan is not basic.
     * DnsDisconnectedCardSmall covers selected servers under a basic plan or a disconnect reason.
     * DnsCardSmall requires no selection, so it never qualifies at the same time as this card.
     */
    private static boolean isCardVisible(Context context) {
        // The privacy clause passes if DnsManager reports compatibility, or if the current web
        // connection is not active. An active system DNS monitor fails the whole test, the same
        // condition that needsRefresh treats as stale.
        return FeatureFlags.isNotSamsungGo()
                && DnsManager.getInstance().getSelectedServer() != null
                && !VpnStateController.getInstance(context).hasDisconnectReason()
                && !PlanManager.getInstance().isBasic()
                && (DnsManager.isCompatibleWithPrivacyMode() || !WebConnectionManager.ensureInstance(context).isCurrentActive())
                && !SystemDnsMonitor.getInstance().isActive();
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

        // No selection means no binding and no display event. The next onResume will then find the
        // state stale.
        if (lastState != null) {
            bindCardContent();
            Analytics.logEvent(AnalyticsEvent.CARD_DNS_ACTIVE_SMALL_DISPLAYED);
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
            // A stale state posts an update instead of registering listeners, so listeners are
            // only added for a card that still matches.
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

        // Example: stored package A and live package A with the monitor inactive gives false, so
        // the card keeps listening. Switching to package B, clearing the selection or activating
        // the monitor gives true.
        return lastState == null
                || providerState == null
                || !StringUtils.equals(lastState.packageName, providerState.packageName)
                || SystemDnsMonitor.getInstance().isActive();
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

    private void scheduleUpdate() {
        if (cardHost != null) {
            // The runnable is queued on the view rather than run inline. With no host, nothing is
            // posted.
            post(new DnsActiveRunnable(this));
        }
    }

    private void removeCard() {
        if (cardHost != null) {
            cardHost.requestCardRemoval(this);
        }
    }

    private void bindCardContent() {
        iconView.setImageDrawable(lastState.loadIcon(getContext()));

        // A label that already contains "DNS" picks the named-DNS title resource, and any other
        // label picks the plain title. The label is passed as format argument to both the title
        // and the message.
        int titleStringId = lastState.label.contains("DNS") ? ResourceIds.DNS_ACTIVE_TITLE_NAMED_DNS : ResourceIds.DNS_ACTIVE_TITLE;
        titleView.setText(getContext().getString(titleStringId, lastState.label));
        messageView.setText(getContext().getString(ResourceIds.DNS_ACTIVE_MESSAGE, lastState.label));

        setPrimaryButtonText(ResourceIds.DNS_CARD_BUTTON, new DnsActiveCardSmallClickListener());
    }

    private static void handleCardClick(View v) {
        Context context = v.getContext();

        Analytics.logEvent(AnalyticsEvent.CARD_DNS_ACTIVE_SMALL_CLICKED);

        Intent intent = BoostNotificationManager.createDnsPickerIntent(context);
        boolean insideReportActivity = ActivityUtils.getActivity(context) instanceof ReportActivity;

        // Inside ReportActivity the picker starts with an enter transition, and anywhere else with
        // plain startActivity.
        if (insideReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // Entry points for this card's listener, runnable and click classes.
    public static void dispatchCardRemoval(DnsActiveCardSmall small) {
        small.removeCard();
    }

    public static void dispatchDnsStateChanged(DnsActiveCardSmall small) {
        small.onDnsStateChanged();
    }

    public static void dispatchCardClick(View view) {
        handleCardClick(view);
    }

    public static void dispatchDnsSettingsChanged(DnsActiveCardSmall small) {
        small.onDnsSettingsChanged();
    }

}
