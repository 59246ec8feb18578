/*
 * Shows a card for app management in two states. updateContent sets the icon and a primary button
 * that either opens the VIP page or starts the app-management activity, decided at click time.
 * setVipModeEnabled sets the title, description, accent colour and action icon for the state the
 * caller passes.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.web.VipManager;
import com.opera.max.web.WebIntents;

public class VipAppMgmtCard extends BaseCard {

    @Keep
    public VipAppMgmtCard(Context context) {
        super(context);
    }

    public VipAppMgmtCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VipAppMgmtCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VipAppMgmtCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        iconView.setImageResource(R.drawable.ic_navbar_apps_white_24);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch checks VipManager when clicked, not the flag last passed to
                // setVipModeEnabled, so text and behaviour can disagree if the caller has not yet
                // passed a newer mode.
                if (!VipManager.getInstance().isVipMode()) {
                    VipManager.getInstance().showVipPage(true);
                } else {
                    Context context = getContext();
                    context.startActivity(WebIntents.getAppManagementIntent(context));
                }
            }
        });
    }

    public void setVipModeEnabled(boolean enabled) {
        if (enabled) {
            titleView.setText(R.string.SS_ENJOY_APP_MANAGEMENT_HEADER);
            descriptionView.setText(R.string.SS_APP_MANAGEMENT_IS_NOW_AVAILABLE_A_POWERFUL_NEW_WAY_TO_CONTROL_YOUR_APPS);
            // Unlike the ads card, the accent colour here depends on the state: sky blue when
            // enabled, orange otherwise.
            setAccentColor(R.color.sky_blue);
            actionIconView.setImageResource(R.drawable.ic_action_more_white_24);
        } else {
            titleView.setText(R.string.TS_GET_NEW_FEATURES_MBODY);
            descriptionView.setText(R.string.SS_GET_NEW_FEATURES_LIKE_APP_MANAGEMENT_A_POWERFUL_NEW_WAY_TO_CONTROL_YOUR_APPS_SBODY);
            setAccentColor(R.color.orange);
            // Clickability is left unchanged in both states, since the button has an action in
            // both.
            actionIconView.setImageResource(R.drawable.ic_action_power_on_white_24);
        }
    }

}
