/*
 * Keeps the private DNS card only while Android's private DNS is active. The home rule and the
 * report provider both read SystemDnsMonitor at selection time. Once shown, the card adds its DNS
 * listener on resume and removes it on pause. Each refresh asks a CardListener host to remove the
 * card when DNS is no longer active, and a DNS change is handled through a task posted to the
 * card's view.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.vpn.SystemDnsMonitor;

/**
 * The private DNS card as the card lists show it: offered while Android's private DNS is active,
 * and removed by its host once that ends.
 */
public class AndroidPrivateDnsActiveCard extends AndroidPrivateDnsCard implements CardHost {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(AndroidPrivateDnsActiveCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 offers the card while private DNS is active; -1 hides it.
            return SystemDnsMonitor.getInstance().isActive() ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.DnsPicker;
        }
    };

    public static CardFactory.CardProvider androidPrivateDnsActiveProvider = new CardFactory.BaseCardProvider(AndroidPrivateDnsActiveCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.5 only on a privacy report while DNS is active; any other report gets 0 and
            // does not place the card.
            return SystemDnsMonitor.getInstance().isActive() && params.isPrivacy() ? 0.5f : 0;
        }
    };

    /**
     * One listener per card, so the instance added in onResume is the same one removed in onPause.
     */
    private final SystemDnsMonitor.DnsChangeListener dnsListener = new AndroidPrivateDnsActiveListener(this);
    private CardListener cardHost;

    @Keep
    public AndroidPrivateDnsActiveCard(Context context) {
        super(context);
    }

    public static void refreshOnDnsChange(AndroidPrivateDnsActiveCard card) {
        // The task goes on the view's message queue, so it runs on the UI thread.
        card.post(new PrivateDnsUpdateTask(card));
    }

    public static void refresh(AndroidPrivateDnsActiveCard card) {
        // Without a CardListener host, or after onDestroy, the card simply stays.
        if (!SystemDnsMonitor.getInstance().isActive() && card.cardHost != null) {
            card.cardHost.requestCardRemoval(card);
        }
    }

    @Override
    public void setHost(Object host) {
        // A host that is not a CardListener leaves the field as it was.
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    @Override
    public void onResume() {
        SystemDnsMonitor.getInstance().addListener(dnsListener);
        // Checking after adding the listener also catches a DNS change that happened while the
        // card was paused.
        refresh(this);
    }

    @Override
    public void onPause() {
        SystemDnsMonitor.getInstance().removeListener(dnsListener);
    }

    @Override
    public void onDestroy() {
        // Once cleared, refresh no longer asks for removal.
        cardHost = null;
    }
}
