/*
 * Settings card in which switching a checkbox on opens the matching mobile, Wi-Fi or privacy
 * report screen instead of changing the setting. Switching one off disables mobile savings, Wi-Fi
 * savings or the data plan state at once and then refreshes that checkbox so it shows the stored
 * state. The descriptor shows the card unless data saving is on with boost available, or smart
 * mode is on.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.widget.CompoundButton;

import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.AppSettings2;
import com.opera.max.web.DataPlanState;
import com.opera.max.web.ReportIntents;

public class SettingsBoostCard extends SettingsCard {

    @Keep
    public SettingsBoostCard(Context context) {
        super(context);
    }

    @Override
    protected boolean handleCheckedChange(CompoundButton buttonView, boolean isChecked) {
        // Checking only navigates; the setting itself is not changed here.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.settings_card_mobile_savings_checkbox:
                    ActivityTransitions.startWithTransition(buttonView.getContext(),
                            ReportIntents.getMobileReport(buttonView.getContext()));
                    break;
                case R.id.settings_card_wifi_savings_checkbox:
                    ActivityTransitions.startWithTransition(buttonView.getContext(),
                            ReportIntents.getWifiReport(buttonView.getContext()));
                    break;
                case R.id.settings_card_privacy_checkbox:
                    ActivityTransitions.startWithTransition(buttonView.getContext(),
                            ReportIntents.getPrivacyReport(buttonView.getContext()));
                    break;
            }
        } else {
            switch (buttonView.getId()) {
                case R.id.settings_card_mobile_savings_checkbox:
                    SettingsFacade.setMobileSavings(false);
                    break;
                case R.id.settings_card_wifi_savings_checkbox:
                    SettingsFacade.setWifiSavings(false);
                    break;
                case R.id.settings_card_privacy_checkbox:
                    // The privacy checkbox maps to the data plan state rather than a savings
                    // setting.
                    DataPlanState.getInstance(getContext()).setEnabled(false);
                    break;
            }

            // Re-reads the stored state into the checkbox after the change.
            refreshCheckbox(getCheckbox(buttonView.getId(), false));
        }
        // Returns true for every id, including ones not matched above.
        return true;
    }

    public static CardRegistry.CardDescriptor boostDescriptor = new CardRegistry.CardDescriptorBase(SettingsBoostCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // && binds tighter than ||, so the result is -1 when data saving is on and boost is
            // available, or when smart mode is on; otherwise 0. Data saving on, boost unavailable
            // and smart mode off gives 0.
            return AppSettings2.getInstance().isDataSavingEnabled()
                        && ActivityTransitions.isBoostAvailable(context)
                    || AppSettings2.getInstance().isSmartModeEnabled()
                    ? -1
                    : 0;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

}
