/*
 * Declares an intro card for Ultra apps and the two hooks that decide when it appears: a registry
 * rule and a report provider. Both depend on web apps being enabled and on no app existing yet.
 * The registry rule reads the app list from the card state it is handed, while the provider looks
 * up web apps itself through the context. initViews fills the icon, title, message and Open
 * button, and setPrimaryButtonEnabled can hide that button afterwards.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UltraLauncherActivity;
import com.opera.max.webapps.WebAppUtils;

/**
 * Tells what Ultra apps are while the user has launched none; the button opens the Ultra launcher.
 * The launcher itself shows the card with the button turned off.
 */
public class WhatAreUltraAppsCard extends BaseCard {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(WhatAreUltraAppsCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 only when web apps are enabled and the state lists no package names; any
            // other state, including an enabled feature with a single app, gets -1.
            return WebAppUtils.isWebAppsEnabled() && state.packageNames.isEmpty() ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.UltraApp;
        }
    };

    public static CardFactory.CardProvider whatAreUltraAppsProvider = new CardFactory.BaseCardProvider(WhatAreUltraAppsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.25 with web apps on and an empty list from WebAppCard.getWebApps, 0
            // otherwise, so even one web app drops the weight to zero.
            return WebAppUtils.isWebAppsEnabled() && WebAppCard.getWebApps(context).isEmpty() ? 0.25f : 0;
        }
    };

    @Keep
    public WhatAreUltraAppsCard(Context context) {
        super(context);
    }

    public void setPrimaryButtonEnabled(boolean enabled) {
        // GONE rather than INVISIBLE, so a hidden button takes no room in the card's layout.
        primaryButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_ultra_apps);
        titleView.setText(R.string.v2_what_are_ultra_apps_title);
        messageView.setText(R.string.v2_what_are_ultra_apps_message);
        setPrimaryButtonText(R.string.v2_open, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the launcher from the clicked view's context.
                UltraLauncherActivity.startLauncher(v.getContext());
            }
        });
    }
}
