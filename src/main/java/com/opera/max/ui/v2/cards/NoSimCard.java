/*
 * Card view for the no-SIM state. It fills the BaseCard layout with a no-SIM icon, tint, title and
 * message and hides the primary button. NoSimCardWrapper creates it directly through its Context
 * constructor.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import app.resources.ColorRes;
import resources.DrawableRes;
import app.resources.ResourceIds;

public class NoSimCard extends BaseCard {

    @Keep
    public NoSimCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.iconView.setImageResource(DrawableRes.ic_no_sim);
        this.setIconTint(ColorRes.no_sim_icon_tint);
        this.titleView.setText(ResourceIds.no_sim_title);
        this.messageView.setText(ResourceIds.no_sim_message);
        this.primaryButton.setVisibility(View.GONE);
    }
}
