/*
 * Card asking the user to connect the VPN, visible while VpnStateController has a disconnect
 * reason and the mode is off. Its category is AlwaysVisible. Title and message come from
 * ResourceMapper by PromoStringKey. The button, through ConnectVpnClickListener and onCardClick,
 * opens the connect-VPN intent and logs a click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ModeController;
import com.opera.max.web.VpnStateController;

public class ConnectVpnCard extends BaseCard {
    public static CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(ConnectVpnCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state,
                                   CardRegistry.CardContext cardContext) {
            // Shown only while the VPN controller has a disconnect reason and the mode is off. The
            // returned value is a fixed 750; -1 hides the card.
            return (VpnStateController.getInstance(context).hasDisconnectReason() && !ModeController.isModeEnabled()) ?
                    750 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    public static void onCardClick(View view) {
        openConnectVpn(view);
    }

    @Keep
    public ConnectVpnCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(DrawableIds.connectVpnIcon);
        setIconTint(ColorRes.vpnColor);

        titleView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.SS_CONNECT_TO_CLOUD_HEADER));

        // The message key depends on BoostManager.isVpnMode at initViews time. VPN mode uses the
        // save-data-and-monitor text, and other modes the text about saving data, privacy and
        // apps.
        messageView.setText(BoostManager.isVpnMode() ? ResourceMapper.getSettingsStringId(PromoStringKey.SS_CONNECT_TO_THE_SAMSUNG_MAX_VPN_TO_SAVE_DATA_AND_MONITOR_YOUR_NETWORK_TRAFFIC) :
                ResourceMapper.getSettingsStringId(PromoStringKey.SS_CONNECT_TO_THE_SAMSUNG_MAX_CLOUD_TO_SAVE_DATA_PROTECT_YOUR_PRIVACY_AND_MANAGE_YOUR_APPS));

        applyPrimaryButtonStyle();

        setPrimaryButtonText(ResourceIds.toggleOn, new ConnectVpnClickListener());
    }

    private static void openConnectVpn(View view) {
        Context context = view.getContext();

        // Starts the intent from the view's context, then logs the home-card click event.
        context.startActivity(BoostNotificationManager.getConnectVpnIntent(context));

        Analytics.track(AnalyticsEvent.HOME_CARD_CONNECT_MAX_CLICKED);
    }
}
