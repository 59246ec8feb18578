/*
 * Small card that promotes one DNS provider, picked at random among the servers DnsManager lists
 * whose package name is one of five known names. Its placement and report rules reuse the
 * DnsCardSmall definitions and only add the check that such a provider exists. initViews picks the
 * entry and fills icon, title, message and button. onResume either posts a refresh when the entry
 * is gone or private DNS is active, or registers two listeners that reach the static entry points,
 * and onPause removes them. setPlacement records the hosting screen, which decides how a click
 * opens the provider screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.dns.AppEntry;
import app.dns.DnsManager;
import res.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DnsProviderCardSmall
		extends BaseCard
		implements CardHost {
    /**
     * Returns DnsCardSmall's priority unchanged, or -1 when that is -1 or no known provider is
     * among the servers. getDnsEntry picks at random, but only its null check matters here.
     */
    public static CardRegistry.CardItem placementRule =
            new CardRegistry.CardRuleBase(DnsProviderCardSmall.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            int index = DnsCardSmall.cardDefinition.getPriority(context, cardState, cardContext);

            if (index != -1 && DnsProviderCardSmall.getDnsEntry() != null) {
                return index;
            }
            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return DnsCardSmall.cardDefinition.getCategory();
        }
    };
    /**
     * Same scheme for reports: DnsCardSmall's weight, or 0.0 when it is 0.0 or no known provider
     * exists; DnsSmall and DnsBig are listed as excluded.
     */
    public static CardFactory.CardProvider reportRule = new CardFactory.BaseCardProvider(DnsProviderCardSmall.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            float weight = DnsCardSmall.priorityDefinition.getWeight(context, reportParams);

            if (weight != 0.0f && DnsProviderCardSmall.getDnsEntry() != null) {
                return weight;
            }
            return 0.0f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Arrays.asList(CardFactory.CardId.DnsSmall, CardFactory.CardId.DnsBig);
        }
    };

    /**
     * Keeps the servers whose packageName equals any given type, then returns the only match, a
     * random match, or null when none match. Null or no types makes every server a candidate.
     * Example: servers cloudflare, foo and google with types cloudflare and google give a
     * two-entry list, and nextInt(2) picks index 0 or 1.
     */
    public static AppEntry findDnsEntry(String... types) {
        List list;
        if (types == null || types.length == 0) {
            list = DnsManager.getInstance().getServers();
        } else {
            list = new ArrayList();
            for (AppEntry entry : (List<AppEntry>) DnsManager.getInstance().getServers()) {
                for (String type : types) {
                    if (StringUtils.equals(entry.packageName, type)) {
                        list.add(entry);
                        // Stops at the first matching type, so an entry is added once even if the
                        // same type is passed twice.
                        break;
                    }
                }
            }
        }

        if (!list.isEmpty()) {
            // A single match is returned directly without creating a Random, so the result is
            // deterministic.
            if (list.size() == 1) {
                return (AppEntry) list.get(0);
            }
            return (AppEntry) list.get(new Random().nextInt(list.size()));
        }

        return null;
    }

    /**
     * Only these five package names have matching message strings in bindDnsEntry.
     */
    private static AppEntry getDnsEntry() {
        return findDnsEntry(
                "cloudflare",
                "open_dns",
                "google",
                "quad9",
                "comodo"
        );
    }

    private CardListener cardHost;
    /**
     * Screen hosting the card, set through setPlacement; null until then, which makes the
     * WiFiScanResult check in handleCardClick false.
     */
    private CardScreen placement;
    /**
     * Provider chosen in initViews; a later getDnsEntry call may pick a different one, so this
     * field is what the card shows and watches.
     */
    private AppEntry dnsEntry;

    private final DnsManager.DnsChangeListener dnsListener = new DnsProviderCardSmallListener(this);
    private final SystemDnsMonitor.DnsChangeListener dnsMonitorListener = new DnsProviderCardListener(this);

    @Keep
    public DnsProviderCardSmall(Context context) {
        super(context);
    }

    /**
     * True when the card no longer applies: no entry was chosen, DnsManager no longer lists a
     * server with its packageName, or system private DNS turned on. Both refresh methods and
     * onResume use it.
     */
    private boolean isDnsEntryMissing() {
        return dnsEntry == null
                || DnsManager.getInstance().findServer(dnsEntry.packageName) == null
                || SystemDnsMonitor.getInstance().isPrivateDnsActive();
    }

    /**
     * Refreshes only when the shown provider went missing; other DNS changes leave the card as it
     * is.
     */
    private void refreshOnDnsChange() {
        if  (isDnsEntryMissing()) {
            postRefresh();
        }
    }

    private void refreshOnSettingChange() {
        if  (isDnsEntryMissing()) {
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
        // Picks the provider once per view build; when none exists the card stays empty and the
        // displayed event is not logged.
        dnsEntry = getDnsEntry();
        if (dnsEntry == null) {
            return;
        }
        bindDnsEntry();
        Analytics.logEvent(AnalyticsEvent.CARD_DNS_PROVIDER_SMALL_DISPLAYED);
    }

    @Override // BaseCard
    public void onDestroy() {
        cardHost = null;
    }

    /**
     * Listeners are removed only while a host is set, the same condition under which onResume adds
     * them.
     */
    @Override // BaseCard
    public void onPause() {
        if (cardHost != null) {
            SystemDnsMonitor.getInstance().removeListener(dnsMonitorListener);
            DnsManager.getInstance().removeListener(dnsListener);
        }
    }

    /**
     * Posts a refresh at once if the provider disappeared while paused; otherwise watches
     * DnsManager and the system DNS monitor until onPause.
     */
    @Override // BaseCard
    public void onResume() {
        if (cardHost != null) {
            if (isDnsEntryMissing()) {
                postRefresh();
            } else {
                DnsManager.getInstance().addListener(dnsListener);
                SystemDnsMonitor.getInstance().addListener(dnsMonitorListener);
            }
        }
    }

    /**
     * Logs the click and opens the DNS provider intent, with an enter transition inside
     * ReportActivity or on the WiFiScanResult screen and a plain startActivity elsewhere.
     */
    private void handleCardClick(View view) {
        Context context = view.getContext();
        Analytics.logEvent(AnalyticsEvent.CARD_DNS_PROVIDER_SMALL_CLICKED);

        Intent intent = BoostNotificationManager.getDnsProviderIntent(context);

        if (ActivityUtils.getActivity(context) instanceof ReportActivity || placement == CardScreen.WiFiScanResult) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Posts DnsProviderCardRunnable to the view's queue only while a host is set.
     */
    private void postRefresh() {
        if (cardHost != null) {
            post(new DnsProviderCardRunnable(this));
        }
    }

    /**
     * Users on the basic plan also get a ribbon.
     */
    private void bindDnsEntry() {
        if (PlanManager.getInstance().isBasic()) {
            showRibbon(Strings.dns_card_ribbon);
        }

        iconView.setImageDrawable(dnsEntry.loadIcon(getContext()));
        // The title uses the with_dns string when the label already contains "DNS"
        // (case-sensitive), else the plain one, both formatted with the label; a label such as
        // "Example DNS" takes the with_dns string.
        titleView.setText(getContext().getString(dnsEntry.label.contains("DNS") ? Strings.dns_provider_title_with_dns : Strings.dns_provider_title, dnsEntry.label));
        // One message per known package name; any other name leaves messageView as the layout set
        // it.
        if (StringUtils.equals(dnsEntry.packageName, "cloudflare")) {
            messageView.setText(getContext().getString(Strings.dns_provider_message_cloudflare));
        } else if (StringUtils.equals(dnsEntry.packageName, "open_dns")) {
            messageView.setText(getContext().getString(Strings.dns_provider_message_open_dns));
        } else if (StringUtils.equals(dnsEntry.packageName, "google")) {
            messageView.setText(getContext().getString(Strings.dns_provider_message_google));
        } else if (StringUtils.equals(dnsEntry.packageName, "quad9")) {
            messageView.setText(getContext().getString(Strings.dns_provider_message_quad9));
        } else if (StringUtils.equals(dnsEntry.packageName, "comodo")) {
            messageView.setText(getContext().getString(Strings.dns_provider_message_comodo));
        }

        setPrimaryButtonText(Strings.dns_card_button, new DnsProviderCardClickListener(this));
    }

    // Entry points used by the listener and runnable classes of this card.
    public static void removeCard(DnsProviderCardSmall small) {
        small.requestRemoval();
    }

    public static void onDnsChanged(DnsProviderCardSmall small) {
        small.refreshOnDnsChange();
    }

    public static void onSettingChanged(DnsProviderCardSmall small) {
        small.refreshOnSettingChange();
    }

    public static void onCardClick(DnsProviderCardSmall small, View view) {
        small.handleCardClick(view);
    }

    /**
     * Only WiFiScanResult changes how a click opens the intent, so set this before the card can be
     * clicked.
     */
    public void setPlacement(CardScreen who) {
        placement = who;
    }

}
