/*
 * Shows a small card when a DNS server is selected but is not compatible with privacy mode, and
 * posts a refresh once that stops being true. The static placementRule and reportRule both depend
 * on isDnsIncompatible, and at display time initViews captures the selected server into dnsEntry.
 * onResume either posts a refresh at once, if the DNS state already no longer matches, or
 * registers three listeners whose callbacks reach the static entry points at the bottom; onPause
 * unregisters them. Each refresh path re-checks hasDnsStateChanged and posts
 * DnsIncompatibleRunnable only while a host is set.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.FeatureFlags;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WebConnectionManager;
import app.ui.ActivityUtils;
import app.dns.AppEntry;
import app.dns.DnsManager;
import res.Strings;

import java.util.Collections;
import java.util.List;

public class DnsIncompatibleCardSmall
		extends SamsungMaxPrivateDnsCard
		implements CardHost {
    /**
     * Dashboard placement: priority 0 when isDnsIncompatible holds and -1 otherwise, always in the
     * DnsPicker category.
     */
    public static CardRegistry.CardItem placementRule =
            new CardRegistry.CardRuleBase(DnsIncompatibleCardSmall.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return isDnsIncompatible(context) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.DnsPicker;
        }
    };
    /**
     * Report placement: weight 0.5 when isDnsIncompatible holds, else 0.0, with DnsIncompatibleBig
     * named in the excluded cards.
     */
    public static CardFactory.CardProvider reportRule = new CardFactory.BaseCardProvider(DnsIncompatibleCardSmall.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return isDnsIncompatible(context) ? 0.5F : 0.0F;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.DnsIncompatibleBig);
        }
    };

    /**
     * True only if all six checks pass: FeatureFlags.isNotSamsungGo() is true, a server is
     * selected, the plan is not basic, the server is not compatible with privacy mode, the current
     * connection is active and system private DNS is off. The && chain stops at the first false,
     * so later singletons are not reached once one check fails.
     */
    private static boolean isDnsIncompatible(Context context) {
        return FeatureFlags.isNotSamsungGo()
                && DnsManager.getInstance().getSelectedServer() != null
                && !PlanManager.getInstance().isBasic()
                && !DnsManager.isCompatibleWithPrivacyMode()
                && WebConnectionManager.ensureInstance(context).isCurrentActive()
                && !SystemDnsMonitor.getInstance().isPrivateDnsActive();
    }

    /**
     * Set by setHost only when the host is a CardListener, and cleared in onDestroy; while null,
     * refreshes, removal and listener registration are all skipped.
     */
    private CardListener cardHost;
    /**
     * Server selected when the views were built; null means initViews found none and left the UI
     * unset.
     */
    private AppEntry dnsEntry;

    /**
     * Listener instances are kept in fields so the ones added in onResume are the same ones
     * removed in onPause.
     */
    private final DnsManager.DnsChangeListener dnsListener = new DnsIncompatibleSmallRunnable(this);
    private final ClientConfiguration.ConfigListener connectivityListener = new DnsIncompatibleSmallConfigListener(this);
    private final SystemDnsMonitor.DnsChangeListener dnsMonitorListener = new DnsIncompatibleSmallDnsListener(this);

    @Keep
    public DnsIncompatibleCardSmall(Context context) {
        super(context);
    }

    /**
     * Posts DnsIncompatibleRunnable to this view's message queue, so the work runs later on the UI
     * thread rather than inside the listener callback.
     */
    private void postRefresh() {
        if (cardHost != null) {
            post(new DnsIncompatibleRunnable(this));
        }
    }

    /**
     * True when the card no longer matches its display condition: no server was captured, none is
     * selected now, the server became privacy-mode compatible, or system private DNS turned on.
     * Plan, feature flag and connectivity are not re-checked here.
     */
    private boolean hasDnsStateChanged() {
        return dnsEntry == null
                || DnsManager.getInstance().getSelectedServer() == null
                || DnsManager.isCompatibleWithPrivacyMode()
                || SystemDnsMonitor.getInstance().isPrivateDnsActive();
    }

    /**
     * All three refresh methods follow one rule: post a refresh only when hasDnsStateChanged says
     * the card is stale, so callbacks that leave the DNS state as it was do nothing.
     */
    private void refreshOnDnsChange() {
        if (hasDnsStateChanged()) {
            postRefresh();
        }
    }

    private void refreshOnNetworkChange() {
        if (hasDnsStateChanged()) {
            postRefresh();
        }
    }

    private void refreshOnSettingChange() {
        if (hasDnsStateChanged()) {
            postRefresh();
        }
    }

    private void requestRemoval() {
        if (cardHost != null) {
            cardHost.requestCardRemoval(this);
        }
    }

    @Override
    public void setHost(Object value) {
        if (value instanceof CardListener) {
            cardHost = (CardListener) value;
        }
    }

    @Override // BaseCard
    protected void initViews() {
        super.initViews();
        // Captured here so hasDnsStateChanged compares against the server present when the views
        // were built; with none, no button is set and the displayed event is not logged.
        dnsEntry = DnsManager.getInstance().getSelectedServer();
        if (dnsEntry == null) {
            return;
        }
        setupUi(false);
        Analytics.logEvent(AnalyticsEvent.CARD_DNS_INCOMPATIBLE_SMALL_DISPLAYED);
    }

    /**
     * Only drops the host; listeners are removed in onPause, and with no host any later
     * postRefresh or requestRemoval does nothing.
     */
    @Override // BaseCard
    public void onDestroy() {
        cardHost = null;
    }

    @Override // BaseCard
    public void onPause() {
        if (cardHost != null) {
            ClientConfiguration.getInstance().removeListener(connectivityListener);
            SystemDnsMonitor.getInstance().removeListener(dnsMonitorListener);
            DnsManager.getInstance().removeListener(dnsListener);
        }
    }

    /**
     * If the state went stale while paused, a refresh is posted instead of registering listeners;
     * otherwise the three listeners are added and stay until onPause.
     */
    @Override // BaseCard
    public void onResume() {
        if (cardHost != null) {
            if (hasDnsStateChanged()) {
                postRefresh();
            } else {
                DnsManager.getInstance().addListener(dnsListener);
                SystemDnsMonitor.getInstance().addListener(dnsMonitorListener);
                ClientConfiguration.getInstance().addListener(connectivityListener);
            }
        }
    }

    /**
     * Keeps the superclass UI but sets the primary button to the dns_card_button label with a
     * DnsCardClickListener.
     */
    @Override // SamsungMaxPrivateDnsCard
    protected void setupUi(boolean enableButton) {
        super.setupUi(enableButton);
        setPrimaryButtonText(Strings.dns_card_button, new DnsCardClickListener());
    }

    /**
     * Logs the click, then opens the DNS-incompatible intent, with an enter transition inside
     * ReportActivity and a plain startActivity elsewhere.
     */
    private static void handleCardClick(View view) {
        Context context = view.getContext();
        Analytics.logEvent(AnalyticsEvent.CARD_DNS_INCOMPATIBLE_SMALL_CLICKED);

        Intent intent = BoostNotificationManager.getDnsIncompatibleIntent(context);
        if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // Entry points used by the listener and runnable classes of this card.
    public static void removeCard(DnsIncompatibleCardSmall small) {
        small.requestRemoval();
    }

    public static void onDnsChanged(DnsIncompatibleCardSmall small) {
        small.refreshOnDnsChange();
    }

    public static void onNetworkChanged(DnsIncompatibleCardSmall small) {
        small.refreshOnNetworkChange();
    }

    public static void onCardClick(View view) {
        handleCardClick(view);
    }

    public static void onSettingChanged(DnsIncompatibleCardSmall small) {
        small.refreshOnSettingChange();
    }

}
