/*
 * Shows a card about ads that switches between two states. updateContent applies the sky-blue
 * accent and makes the primary button open the VIP page. setVipModeEnabled is called separately
 * and sets the title, description, both icons and clickability for the VIP or non-VIP state.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.web.VipManager;

public class VipAdsCard extends BaseCard {

    @Keep
    public VipAdsCard(Context context) {
        super(context);
    }

    public VipAdsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VipAdsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VipAdsCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        setAccentColor(R.color.sky_blue);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VipManager.getInstance().showVipPage(true);
            }
        });
    }

    /**
     * Nothing here reads the VIP state itself; the card shows whatever state was last passed until
     * the caller passes another.
     */
    public void setVipModeEnabled(boolean enabled) {
        if (enabled) {
            titleView.setText(R.string.SS_THANK_YOU_FOR_YOUR_SUPPORT_HEADER);
            descriptionView.setText(R.string.SS_ADS_HELP_US_KEEP_SAMSUNG_MAX_FREE_FOR_YOU_AND_WILL_ONLY_APPEAR_WHILE_YOUR_DEVICE_IS_CHARGING);
            iconView.setImageResource(R.drawable.ic_thank_you_white_24);
            actionIconView.setImageResource(R.drawable.ic_action_ok_white_24);
            // Only the card's own clickability changes in VIP mode; the primary button listener
            // set in updateContent is not removed here.
            setClickable(false);
        } else {
            titleView.setText(R.string.TS_FEWER_ADS_MBODY);
            descriptionView.setText(R.string.SS_REMOVE_ADS_IN_THE_SAMSUNG_MAX_APP_YOU_WILL_ONLY_SEE_ADS_WHILE_YOUR_DEVICE_IS_CHARGING_SBODY);
            iconView.setImageResource(R.drawable.ic_megaphone_white_24);
            actionIconView.setImageResource(R.drawable.ic_action_power_on_white_24);
            setClickable(true);
        }
    }
}
