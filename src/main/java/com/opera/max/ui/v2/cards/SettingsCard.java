/*
 * Offers a mobile and a Wi-Fi savings switch. Flipping either one posts a delayed runnable for
 * applySettings, which writes the value through SettingsFacade and then re-syncs both switches.
 * refreshSwitches is the one place the views are set from stored values: on init, on resume, after
 * each apply and on VPN state changes. VPN state changes reach the card only between onResume and
 * onPause. initViews must look up both switches before refreshSwitches can run.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.web.VpnStateController;

/**
 * Card with the two savings switches, mobile and Wi-Fi. A switch is applied a moment after it is
 * flipped, and both are read back from the settings whenever the VPN state changes.
 */
public class SettingsCard extends BaseCard implements CardHost {

    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(SettingsCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Offered while the savings of the current network are off.
            return state.vpnInactive && !state.savingsAvailable ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    public static CardFactory.CardProvider settingsProvider = new CardFactory.BaseCardProvider(SettingsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // In reports the weight is 0.25 only while the savings scan is off.
            return params.isSavingsScanOff() ? 0.25f : 0;
        }
    };

    private CompoundButton mobileSwitch;
    private CompoundButton wifiSwitch;
    /**
     * Kept as one instance, so the listener removed in onPause is the same object added in
     * onResume.
     */
    private final VpnStateController.StateListener stateListener = new SettingsCardCallback(this);
    /**
     * A single listener serves both switches; applySettings tells them apart by identity.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Applied after the switch animation.
            postDelayed(new SettingsCardRunnable3(SettingsCard.this, buttonView, isChecked), 250);
        }
    };

    @Keep
    public SettingsCard(Context context) {
        super(context);
    }

    public SettingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Compared by reference; a view that is neither switch writes nothing but still triggers the
     * refresh. The refresh shows the stored value, so a switch whose write did not stick flips
     * back.
     */
    public static void applySettings(SettingsCard card, View view, boolean enabled) {
        if (view == card.mobileSwitch) {
            SettingsFacade.setMobileSavings(enabled);
        } else if (view == card.wifiSwitch) {
            SettingsFacade.setWifiSavings(enabled);
        }
        card.refreshSwitches();
    }

    /**
     * Entry point for VPN state changes; it only re-syncs the switches from the settings.
     */
    public static void handleStateChanged(SettingsCard card) {
        card.refreshSwitches();
    }

    /**
     * The listener is taken off while the stored values are set, so that reading them back applies
     * nothing.
     */
    private void refreshSwitches() {
        mobileSwitch.setOnCheckedChangeListener(null);
        wifiSwitch.setOnCheckedChangeListener(null);
        mobileSwitch.setChecked(SettingsFacade.isMobileSavingsOn());
        wifiSwitch.setChecked(SettingsFacade.isWifiSavingsOn());
        // Both listeners are reattached only after both values are set, so neither setChecked call
        // above reaches applySettings.
        mobileSwitch.setOnCheckedChangeListener(checkedListener);
        wifiSwitch.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_settings);
        titleView.setText(R.string.v2_settings_card_title);
        messageView.setText(R.string.v2_settings_card_message);
        // The card has no primary button; the two switches in the footer are its only controls.
        primaryButton.setVisibility(GONE);
        // With attachToRoot true, the layout is added to footerContainer and inflate returns
        // footerContainer, which the lookups below then search.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.v2_card_settings, footerContainer, true);
        mobileSwitch = (CompoundButton) content.findViewById(R.id.settings_card_mobile_savings_checkbox);
        wifiSwitch = (CompoundButton) content.findViewById(R.id.settings_card_wifi_savings_checkbox);
        // First sync; this is also where the switches get their listener for the first time.
        refreshSwitches();
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
        VpnStateController.getInstance(getContext()).addListener(stateListener);
        // Picks up changes made while paused, when no VPN listener was registered.
        refreshSwitches();
    }

    @Override
    public void onPause() {
        VpnStateController.getInstance(getContext()).removeListener(stateListener);
    }

    @Override
    public void onDestroy() {
    }
}
