/*
 * Small card offering the Free Basics web app when WebAppsCard cannot show and the app's entry
 * reports needsInstall. The static rules decide dashboard priority and report weight; initViews
 * fills icon, title, message and button. A FreeBasicsClickListener returns the tap through
 * onWebAppClick, which launches the app and logs the click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;
import res.Drawables;
import res.Strings;

import java.util.Collections;
import java.util.List;

public final class FreeBasicsCard
		extends BaseCard {
    public static CardRegistry.CardItem placementRule =
            new CardRegistry.CardRuleBase(FreeBasicsCard.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Priority 0 when WebAppsCard.canShow() is false and hasActiveWebApp() is true, else
            // -1.
            return !WebAppsCard.canShow() && FreeBasicsCard.hasActiveWebApp() ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.FreeBasics;
        }
    };
    public static CardFactory.CardProvider reportRule =
            new CardFactory.BaseCardProvider(FreeBasicsCard.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Weight 0.5 also needs both the savings and the privacy scan to be on; any failed
            // check gives 0.0. FreeBasicsBig is listed as excluded.
            return !WebAppsCard.canShow()
                    && !reportParams.isSavingsScanOff()
                    && !reportParams.isPrivacyScanOff()
                    && FreeBasicsCard.hasActiveWebApp() ? 0.5f : 0.0f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.FreeBasicsBig);
        }
    };

    /**
     * True only for an existing Free Basics entry whose needsInstall() returns true.
     */
    private static boolean hasActiveWebApp() {
        WebAppManager.WebAppEntry entry = WebAppManager.getFreeBasics();

        return entry != null && entry.needsInstall();
    }

    public static void onWebAppClick(WebAppManager.WebAppEntry entry, View view) {
        openWebApp(entry, view);
    }

    private static void openWebApp(WebAppManager.WebAppEntry entry, View view) {
        Context context = view.getContext();
        // "WebAppCard" is the source tag given to launchWebApp; the big card passes
        // "WebAppCardBig" instead.
        WebAppUtils.launchWebApp(context, entry.config.getKey(), "WebAppCard");
        Analytics.createEvent(AnalyticsEvent.CARD_WEB_APP_CLICKED).send();
    }

    @Keep
    public FreeBasicsCard(Context context) {
        super(context);
    }

    @Override // BaseCard
    protected void initViews() {
        super.initViews();

        WebAppManager.WebAppEntry entry = WebAppManager.getFreeBasics();
        // Without an entry the card keeps its default views and logs no displayed event.
        if (entry == null) {
            return;
        }

        iconView.setImageResource(Drawables.free_basics_icon);
        titleView.setText(Strings.free_basics_title);
        // The %1$s and %2$s placeholders are removed as literal text rather than formatted, so a
        // template "A%1$sB%2$sC" becomes "ABC".
        String freeBasicsDesc = getContext()
                .getString(Strings.free_basics_message)
                .replace("%1$s", "")
                .replace("%2$s", "");
        messageView.setText(freeBasicsDesc);

        // The shortcut label is used when shouldShowShortcut returns true for this entry's config,
        // the default label otherwise.
        setPrimaryButtonText(WebAppUtils.shouldShowShortcut(entry.config)
                ? Strings.web_app_button_shortcut : Strings.web_app_button_default,
                new FreeBasicsClickListener(entry));

        Analytics.createEvent(AnalyticsEvent.CARD_WEB_APP_DISPLAYED).send();
    }

}
