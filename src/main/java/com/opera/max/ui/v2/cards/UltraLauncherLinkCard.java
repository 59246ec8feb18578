/*
 * Link card that opens the web apps launcher. Its title follows whether the edition has web
 * enabled, and its message follows whether boost is active. Two static descriptors place it: on
 * the dashboard at priority 1000, and in reports with weight 0.5, both only when WebAppsCard
 * reports itself available.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UltraLauncherActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.BoostManager;

import java.util.Arrays;
import java.util.List;
import com.opera.max.global.R;

public class UltraLauncherLinkCard extends BaseCard {

    @Keep
    public UltraLauncherLinkCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(R.drawable.dashboard_icon_carousel);
        titleView.setText(
                FeatureFlags.getEdition().isWebEnabled()
                        ? R.string.WEB_APPS_FLIPPER_CARD_FEATURED_APPS_CAPTION
                        : R.string.V2_WEB_APPS
        );

        // While boost is inactive, the message is a mapped promo string; otherwise it is the demo
        // description.
        if (!BoostManager.isBoostActive()) {
            messageView.setText(
                    ResourceMapper.getSettingsStringId(
                            PromoStringKey.SS_APPS_ON_YOUR_TERMS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_MINI_APPS
                    )
            );
        }
        else {
            messageView.setText(R.string.apps_flipper_view_demo_description);
        }

        setPrimaryButtonText(R.string.v2_apps_see_all, new WebAppsClickListener());
    }

    private static void openLauncher(View view) {
        UltraLauncherActivity.startLauncher(view.getContext());
    }

    public static void onLauncherClick(View view) {
        openLauncher(view);
    }

    public static CardRegistry.CardItem alwaysVisibleCardType = new CardRegistry.CardRuleBase(UltraLauncherLinkCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // The always-visible category is still hidden, with -1, when web apps are unavailable.
            return WebAppsCard.isAvailable() ? 1000 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() { return CardRegistry.CardCategory.AlwaysVisible; }
    };

    public static CardFactory.CardProvider webAppsReportType = new CardFactory.BaseCardProvider(UltraLauncherLinkCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Weight is 0 if web apps are unavailable, the report is empty, or it is low priority,
            // and 0.5 otherwise.
            return !WebAppsCard.isAvailable() || reportParams.isEmptyReport() || reportParams.isLowPriority() ? 0.0f : 0.5f;
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Every report that includes this card lists the four web app card ids as excluded.
            return Arrays.asList(new CardFactory.CardId[] { CardFactory.CardId.WebApps, CardFactory.CardId.WebGames, CardFactory.CardId.WebApp, CardFactory.CardId.WebAppBig });
        }
    };
}
