/*
 * Card that offers to try the app whose package is YOUTUBE_ID with savings enabled. Its registry
 * rule decides whether the card may appear, and initViews fills the card and records that it was
 * shown. The try button enables mobile savings for the package, marks the app as tried, opens it
 * and logs the click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.opera.max.util.Clock;

import res.Drawables;
import res.Strings;

public class YouTubeCard extends AppCardBase {
    // Register this card type
    public static CardRegistry.CardItem cardType = new CardRegistry.CardRuleBase(YouTubeCard.class) {
        // Returns -1 to keep the card out and 0 to allow it; the checks run in order, and the
        // first one that fails decides.
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            if (!cardState.timelineVisible || !cardState.savingsAvailable)
                return -1;

            if (com.opera.max.util.FeatureFlags.getInstance().isSamsungOem())
                return -1;

            if (com.opera.max.web.TrafficPolicy.isActive())
                return -1;

            if (Clock.isDisabled(context))
                return -1;

            if (com.opera.max.web.VpnMonitor.getInstance(context).isConnected())
                return -1;

            // The app must be installed. For an app that is not exempt, a blocked access rule
            // hides the card, and a limited rule hides it unless UiUtils.isHostAllowed accepts the
            // app.
            com.opera.max.web.AppManager.AppInfo info = com.opera.max.web.AppManager.getInstance(context)
                    .findAppByPackage(YOUTUBE_ID, 0);

            if (info == null || !info.isInstalled())
                return -1;

            if (!info.isExempt() && info.getAccessRule().isBlocked())
                return -1;

            if (!info.isExempt() && info.getAccessRule().isLimited() && !com.opera.max.ui.dashboard.UiUtils.isHostAllowed(info))
                return -1;

            return 0;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    private static final String YOUTUBE_ID = "com.google.android.youtube";

    @Keep
    public YouTubeCard(Context context) {
        super(context);
    }

    public YouTubeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void handleTryClick(YouTubeCard card, View view) {
        card.onTryClicked(view);
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(Drawables.youTubeIcon);

        // App name is not translatable
        titleView.setText(getContext().getString(Strings.tryAppTitle, "YouTube"));

        messageView.setText(Strings.youTubeCardMessage);

        setPrimaryButtonText(Strings.tryButton, new YouTubeClickListener(this));

        // The shown record and the analytics event are sent each time initViews runs.
        com.opera.max.ui.dashboard.UiTracker.getInstance().recordShown(
                com.opera.max.ui.dashboard.UiTracker.TrackedCard.YOUTUBE_CARD);

        Analytics.sendEvent(AnalyticsEvent.CARD_YOUTUBE_DISPLAYED);
    }

    private void onTryClicked(View v) {
        enableMobileSavings(YOUTUBE_ID);
        com.opera.max.web.AppManager.AppInfo info = com.opera.max.web.AppManager.getInstance(getContext())
                .findAppByPackage(YOUTUBE_ID, 0);
        // When the package is not found, setTried is skipped, but the app is still opened and the
        // click event is still sent.
        if (info != null) {
            info.setTried(true);
        }
        openApp(YOUTUBE_ID);

        Analytics.sendEvent(AnalyticsEvent.CARD_YOUTUBE_TRY_CLICKED);
    }
}
