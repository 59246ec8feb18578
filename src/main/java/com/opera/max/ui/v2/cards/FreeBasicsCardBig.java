/*
 * Large variant of the Free Basics card that draws a big image with the web app's own icon centred
 * on top. Placement and report weight are taken unchanged from FreeBasicsCard's rules, so both
 * variants qualify under the same conditions, and each lists the other in its excluded cards.
 * Clicks return through FreeBasicsBigClickListener and onWebAppClick, which launches the app with
 * its own source tag and analytics event.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Strings;

import java.util.Collections;
import java.util.List;

public final class FreeBasicsCardBig
extends TextScalingCard {
    public static CardRegistry.CardItem placementRule =
            new CardRegistry.CardRuleBase(FreeBasicsCardBig.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Delegates both priority and category, so any change to FreeBasicsCard's rule applies
            // here too.
            return FreeBasicsCard.placementRule.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return FreeBasicsCard.placementRule.getCategory();
        }
    };
    public static CardFactory.CardProvider reportRule = new CardFactory.BaseCardProvider(FreeBasicsCardBig.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return FreeBasicsCard.reportRule.getWeight(context, reportParams);
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.FreeBasics);
        }
    };

    public static void onWebAppClick(WebAppManager.WebAppEntry entry, View view) {
        FreeBasicsCardBig.openWebApp(entry, view);
    }

    /**
     * Same as FreeBasicsCard.openWebApp but with the "WebAppCardBig" tag and the big-card click
     * event.
     */
    private static void openWebApp(WebAppManager.WebAppEntry entry, View view) {
        Context context = view.getContext();
        WebAppUtils.launchWebApp(context, entry.config.getKey(), "WebAppCardBig");
        Analytics.createEvent(AnalyticsEvent.CARD_WEB_APP_BIG_CLICKED).send();
    }

    @Keep
    public FreeBasicsCardBig(Context context) {
        super(context);
    }

    @Override // TextScalingCard, BaseCard
    protected void initViews() {
        // TextScalingCard.initViews inflates the layout that supplies icon and primaryButton, used
        // below.
        super.initViews();

        WebAppManager.WebAppEntry entry = WebAppManager.getFreeBasics();
        if (entry == null) {
            return;
        }

        iconView.setImageResource(Drawables.free_basics_big_image);
        setIconTint(Colors.free_basics_big_tint);

        int iconSize = getResources().getDimensionPixelSize(Dimens.free_basics_big_app_icon_size);
        // Square size from Dimens; gravity 17 is Gravity.CENTER, which centres the overlay icon in
        // its parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize, 17);
        icon.setLayoutParams(layoutParams);
        icon.setImageDrawable(entry.config.getIcon(getContext()));
        // Made visible explicitly once the web app's icon has been set.
        icon.setVisibility(View.VISIBLE);

        titleView.setText(Strings.free_basics_title);
        // Placeholders are stripped exactly as in FreeBasicsCard.
        String freeBasicsDesc = getContext()
                .getString(Strings.free_basics_message)
                .replace("%1$s", "")
                .replace("%2$s", "");
        messageView.setText(freeBasicsDesc);

        boolean shouldShowShortcut = WebAppUtils.shouldShowShortcut(entry.config);
        primaryButton.setText(shouldShowShortcut
                ? Strings.web_app_button_shortcut : Strings.web_app_button_default);
        // Text and listener are set separately here, unlike the small card's single
        // setPrimaryButtonText call.
        setPrimaryButtonOnClickListener(new FreeBasicsBigClickListener(entry));
        Analytics.createEvent(AnalyticsEvent.CARD_WEB_APP_BIG_DISPLAYED).send();
    }
}
