/*
 * Warning card shown while the system DNS monitor reports private DNS as paused, with a button
 * into the private DNS settings when that intent can be built. setHost must supply a CardListener;
 * without one, the lifecycle methods register nothing and post nothing. On resume it listens for
 * DNS changes if DNS is still paused, and otherwise posts an update. The static helpers let
 * listener and runnable classes refresh the card, open settings or ask the host to remove it. Two
 * static rule objects give the card priority and weight only while DNS is paused and boosting
 * isn't restricted.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Keep;

import app.ui.ActivityUtils;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.IntentUtils;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostManager;

import analytics.Analytics;
import analytics.AnalyticsEvent;

public class PrivateDnsPausedWarningCard extends BaseCard implements CardHost {
    private CardListener cardHost;
    private boolean dnsPaused;
    private final SystemDnsMonitor.DnsChangeListener dnsListener =
            new PrivateDnsPausedMonitorCallback(this);

    @Keep
    public PrivateDnsPausedWarningCard(Context context) {
        super(context);
    }

    /**
     * Static entry points that forward to private members, used by the separate callback, click
     * and runnable classes.
     */
    public static void refreshCard(PrivateDnsPausedWarningCard card) {
        card.refreshWarning();
    }

    public static void onSettingsClicked(Intent intent, View view) {
        openDnsSettings(intent, view);
    }

    public static void removeCard(PrivateDnsPausedWarningCard card) {
        card.requestRemoval();
    }

    @Override
    public void setHost(Object hostObject) {
        // Any other host type leaves cardHost null, which turns the listener, update and removal
        // steps into no-ops.
        if (hostObject instanceof CardListener) {
            cardHost = (CardListener) hostObject;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v_ic_global_warning_24);
        setIconTint(R.color.v_color_global_warning);

        titleView.setText(R.string.v2_dns_paused_card_title);
        messageView.setText(R.string.v2_dns_paused_card_message);

        // A null intent hides the primary button instead of wiring a click.
        Intent intent = IntentUtils.createSettingsIntent(getContext(), Settings.ACTION_WIRELESS_SETTINGS, "private_dns_settings");
        if (intent != null) {
            setPrimaryButtonText(R.string.v2_card_action_see_details, new PrivateDnsPausedWarningClickListener(intent));
        } else {
            primaryButton.setVisibility(GONE);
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
        }
    }

    @Override
    public void onResume() {
        if (cardHost != null) {
            if (isDnsPausedNow()) {
                SystemDnsMonitor.getInstance().addListener(dnsListener);
            } else {
                postWarningUpdate();
            }
        }
    }

    private boolean isDnsPausedNow() {
        return dnsPaused || SystemDnsMonitor.getInstance().isPaused();
    }

    /**
     * Launches the settings screen, then records the click event.
     */
    private static void openDnsSettings(Intent intent, View view) {
        ActivityUtils.startActivitySafely(view.getContext(), intent);
        Analytics.sendEvent(AnalyticsEvent.CARD_ANDROID_PRIVATE_DNS_PAUSED_CLICKED);
    }

    private void refreshWarning() {
        if (!isDnsPausedNow()) {
            postWarningUpdate();
        }
    }

    private void requestRemoval() {
        // Removal is requested from the host, so it only happens while a CardListener is attached.
        if (cardHost != null) {
            cardHost.requestCardRemoval(PrivateDnsPausedWarningCard.this);
        }
    }

    private void postWarningUpdate() {
        if (cardHost != null) {
            // Posted to the view's message queue, so the update runs after the current call
            // returns.
            post(new PrivateDnsPausedRunnable(this));
        }
    }

    private static boolean isDnsWarningNeeded() {
        return !BoostManager.isRestricted() && SystemDnsMonitor.getInstance().isPaused();
    }

    public static CardRegistry.CardItem warningCardType = new CardRegistry.CardRuleBase(PrivateDnsPausedWarningCard.class) {
        @Override
        public int getPriority(Context ctx, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return isDnsWarningNeeded() ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    public static CardFactory.CardProvider warningRanker = new CardFactory.BaseCardProvider(PrivateDnsPausedWarningCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            float weight = 0.0f;
            if (isDnsWarningNeeded()) {
                // Weighs 0.5 on reports with the privacy scan on and 0.25 on all others.
                weight = params.isPrivacyScanOn() ? 0.5f : 0.25f;
            }
            return weight;
        }
    };
}
