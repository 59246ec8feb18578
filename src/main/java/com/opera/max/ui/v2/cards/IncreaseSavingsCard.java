/*
 * Offers to turn savings on for the network that still lacks them. The home rule uses card state;
 * the report provider reads the settings directly. The button turns on the missing network and
 * posts a follow-up task. Each resume runs refresh, which removes the card once both networks
 * agree, or otherwise words the message for the network that is still off.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;

/**
 * Offered while savings are on for only one of the two networks: the button turns them on for the
 * other one too, and the card then asks its host to remove it.
 */
public class IncreaseSavingsCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(IncreaseSavingsCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 only while the VPN is inactive and the two savings flags differ.
            return state.vpnInactive && state.mobileSavings != state.wifiSavings ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }
    };

    public static CardFactory.CardProvider increaseSavingsProvider = new CardFactory.BaseCardProvider(IncreaseSavingsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.5 on savings reports, checked against the live settings.
            return params.isSavings() && isOffered() ? 0.5f : 0;
        }
    };

    private CardListener cardHost;

    @Keep
    public IncreaseSavingsCard(Context context) {
        super(context);
    }

    private static boolean isOffered() {
        // True for on/off or off/on; both on or both off gives false.
        return SettingsFacade.isMobileSavingsOn() != SettingsFacade.isWifiSavingsOn();
    }

    public static void handleClick(IncreaseSavingsCard card, View view) {
        // When mobile is on, Wi-Fi is the one that is off. With both off, the else branch turns on
        // mobile only.
        if (SettingsFacade.isMobileSavingsOn()) {
            SettingsFacade.setWifiSavings(true);
        } else {
            SettingsFacade.setMobileSavings(true);
        }
        // The follow-up runs from the view's queue after this click returns.
        card.post(new IncreaseSavingsCardRunnable(card));
    }

    public static void refresh(IncreaseSavingsCard card) {
        if (!isOffered()) {
            // Removal needs a CardListener host; without one the card stays with its old message.
            if (card.cardHost != null)
                card.cardHost.requestCardRemoval(card);
            return;
        }
        // Mobile on means Wi-Fi is off, so the Wi-Fi message is shown; otherwise the mobile one.
        card.messageView.setText(SettingsFacade.isMobileSavingsOn()
                ? R.string.v2_increase_savings_wifi_message : R.string.v2_increase_savings_mobile_message);
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_savings);
        titleView.setText(R.string.v2_increase_savings_title);
        setPrimaryButtonText(R.string.v2_turn_on_savings, new IncreaseSavingsClickListener(this));
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    @Override
    public void onResume() {
        // Settings may change while the card is hidden, so each resume checks again.
        refresh(this);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }
}
