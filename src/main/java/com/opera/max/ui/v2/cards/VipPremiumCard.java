/*
 * Shows a card offering an unlimited time for a protection feature. updateContent sets a default
 * icon and makes the primary button open the VIP page. setVipModeEnabled then picks the title,
 * description, icon, accent colour, action icon and clickability for the state the caller passes.
 * The description also depends on whether the secure Wi-Fi feature flag is on, which gives four
 * possible texts.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.VipManager;

public class VipPremiumCard extends BaseCard {

    @Keep
    public VipPremiumCard(Context context) {
        super(context);
    }

    public VipPremiumCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VipPremiumCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VipPremiumCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        // setVipModeEnabled overwrites this icon: the enabled state sets the same icon again, and
        // the other state replaces it with the timer icon.
        iconView.setImageResource(R.drawable.ic_unlimited_time_24);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VipManager.getInstance().showVipPage(true);
            }
        });
    }

    public void setVipModeEnabled(boolean enabled) {
        if (enabled) {
            titleView.setText(R.string.SS_UNLIMITED_TIME_HEADER);
            // The feature flag is read on each call, so a flag change only shows after the next
            // call; for example, enabled with the flag off shows the privacy-protection text.
            descriptionView.setText(FeatureFlags.getInstance().isSecureWifiEnabled()?
                    R.string.SS_ENJOY_SECURE_WI_FI_FOR_AN_UNLIMITED_TIME :
                    R.string.SS_ENJOY_PRIVACY_PROTECTION_FOR_AN_UNLIMITED_TIME);
            iconView.setImageResource(R.drawable.ic_unlimited_time_24);
            setAccentColor(R.color.sky_blue);
            actionIconView.setImageResource(R.drawable.ic_action_ok_white_24);
            // As in the ads card, only the card's own clickability changes; the button listener
            // stays attached.
            setClickable(false);
        } else {
            titleView.setText(R.string.SS_GET_UNLIMITED_TIME_HEADER);
            descriptionView.setText(FeatureFlags.getInstance().isSecureWifiEnabled()?
                    R.string.SS_ENABLE_PREMIUM_MODE_FOR_SAMSUNG_MAX_YOU_CAN_USE_SECURE_WI_FI_FOR_AN_UNLIMITED_TIME_AND_ADS_WILL_ONLY_BE_SHOWN_ON_YOUR_CHARGING_SCREEN :
                    R.string.SS_ENABLE_PREMIUM_MODE_FOR_SAMSUNG_MAX_YOU_CAN_USE_PRIVACY_PROTECTION_FOR_AN_UNLIMITED_TIME_AND_ADS_WILL_ONLY_BE_SHOWN_ON_YOUR_CHARGING_SCREEN);
            iconView.setImageResource(R.drawable.ic_secure_timer_24);
            setAccentColor(R.color.orange);
            actionIconView.setImageResource(R.drawable.ic_action_power_on_white_24);
            setClickable(true);
        }
    }
}
