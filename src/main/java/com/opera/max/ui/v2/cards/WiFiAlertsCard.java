/*
 * Defines a card that links to the Wi-Fi alerts screen, with a registry rule and a report provider
 * that both depend on the Wi-Fi alerts feature flag. The provider also requires the report to be
 * about Wi-Fi. initViews wires the Open button to WiFiAlertsClickListener, and onAlertsClick is a
 * static entry that opens the alerts screen from any view.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.FeatureFlags;

import app.ui.listeners.WifiNavigation;

/**
 * Points to the Wi-Fi alerts screen, where the alerts about the networks the phone joins are set.
 */
public class WiFiAlertsCard extends BaseCard {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(WiFiAlertsCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Depends only on the feature flag, not on the current connection: 0 with the flag on,
            // -1 with it off.
            return FeatureFlags.isWifiAlertsEnabled() ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            // Listed in the WiFiDeviceScanner category even though the card opens alerts, not the
            // scanner.
            return CardRegistry.CardCategory.WiFiDeviceScanner;
        }
    };

    public static CardFactory.CardProvider wiFiAlertsProvider = new CardFactory.BaseCardProvider(WiFiAlertsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.25 needs both the flag and a Wi-Fi report; a mobile report with the flag on
            // still yields 0.
            return FeatureFlags.isWifiAlertsEnabled() && params.isWifi() ? 0.25f : 0;
        }
    };

    @Keep
    public WiFiAlertsCard(Context context) {
        super(context);
    }

    public static void onAlertsClick(View view) {
        // Uses the clicked view's context, so the card itself is not needed.
        WifiNavigation.openWifiAlerts(view.getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_wifi_alerts);
        titleView.setText(R.string.v2_wifi_alerts_card_title);
        messageView.setText(R.string.v2_wifi_alerts_card_message);
        setPrimaryButtonText(R.string.v2_open, new WiFiAlertsClickListener());
    }
}
