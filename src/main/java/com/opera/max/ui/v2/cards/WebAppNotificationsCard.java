/*
 * Shows one web app that has pending notification badges, with the count highlighted in the
 * message and a button that opens the app. A binding spec picks a random entry from WebAppBadges'
 * visible badges, and bindBadge fills the card from it. While resumed, the card listens for badge
 * changes and updates the count, but asks its host for a refresh whenever the count is zero or
 * less or no app is bound. onDestroy drops the host, after which removal and refresh requests do
 * nothing.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;
import app.ui.StringUtils;
import app.resources.ColorRes;
import resources.PluralsRes;
import app.resources.ResourceIds;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WebAppNotificationsCard extends BaseCard implements CardHost {
    /**
     * Kept only when setHost receives a CardListener; null turns removal and refresh requests into
     * no-ops.
     */
    private CardListener cardHost;
    /**
     * App whose badge is shown; setBadgeCount reads its title, so it must be set before any count
     * is applied.
     */
    private WebAppManager.WebAppEntry badgeApp;
    /**
     * Last count written into the message; it starts at 0, so applying a count of 0 leaves the
     * message as it is.
     */
    private int badgeCount;
    private final WebAppBadges.BadgeListener badgeListener = new WebAppBadges.BadgeListener() {
        @Override
        public void onBadgesChanged() {
            // A positive count updates the message; zero or less asks for a refresh instead of
            // showing an empty badge.
            int badgeCount = WebAppBadges.getInstance().getBadgeCount(badgeApp);
            if (badgeCount > 0) {
                setBadgeCount(badgeCount);
            } else {
                requestRefreshIfNeeded();
            }
        }
    };

    @Keep
    public WebAppNotificationsCard(Context context) {
        super(context);
    }

    /**
     * True when WebAppBadges has at least one visible badge.
     */
    private static boolean hasNotificationBadges() {
        return !WebAppBadges.getInstance().getVisibleBadges().isEmpty();
    }

    private void bindBadge(Map.Entry<WebAppManager.WebAppEntry, Integer> webAppBadge) {
        // Null comes from getRandomBadge when no badges are visible, and leaves the card unbound.
        if (webAppBadge == null)
            return;

        badgeApp = webAppBadge.getKey();
        iconView.setImageDrawable(badgeApp.config.getIcon(getContext()));
        titleView.setText(badgeApp.config.getTitle(getContext()));
        setBadgeCount(webAppBadge.getValue());
        // The button always reads open, since the app behind a badge is launched directly.
        setPrimaryButtonText(ResourceIds.web_app_open, new WebAppNotificationsCardClickListener(this));

        Analytics.create(AnalyticsEvent.CARD_WEB_APP_NOTIFICATION_DISPLAYED).send();
    }

    private void onBadgeClicked(View view) {
        WebAppUtils.launch(view.getContext(), badgeApp.config.getId(), "WebAppNotificationsCard");
        Analytics.create(AnalyticsEvent.CARD_WEB_APP_NOTIFICATION_CLICKED).send();
    }

    private void requestRemoval() {
        if (cardHost != null)
            cardHost.requestCardRemoval(this);
    }

    private void requestRefreshIfNeeded() {
        if (cardHost != null) {
            post(new WebAppNotificationsCardRunnable(this));
        }
    }

    private static Map.Entry<WebAppManager.WebAppEntry, Integer> getRandomBadge() {
        Map<WebAppManager.WebAppEntry, Integer> badges = WebAppBadges.getInstance().getVisibleBadges();

        if (!badges.isEmpty()) {
            int size = badges.size();

            // A single entry is returned without creating a Random.
            if (size == 1)
                return badges.entrySet().iterator().next();

            // Walks the entries to a random position; for example, with 3 entries and index 2 it
            // returns the third entry in the map's iteration order.
            int i = 0;
            int index = new Random().nextInt(size);

            for (Map.Entry<WebAppManager.WebAppEntry, Integer> entry : badges.entrySet()) {
                if (i == index)
                    return entry;
                i++;
            }
        }

        return null;
    }

    private void setBadgeCount(int badgeCount) {
        // Rebuilds the message only when the count changes.
        if (this.badgeCount != badgeCount) {
            this.badgeCount = badgeCount;
            SpannableStringBuilder message = new SpannableStringBuilder(getResources().getQuantityString(PluralsRes.web_app_notification_count, this.badgeCount));
            // The plural string is chosen by count, then %1$d becomes the formatted count in the
            // highlight colour and %2$s becomes the app's title.
            StringUtils.replacePlaceholder(message, "%1$d", StringUtils.formatNumber(this.badgeCount),
                    new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.badge_count_highlight)));
            StringUtils.replacePlaceholder(message, "%2$s", badgeApp.config.getTitle(getContext()));
            messageView.setText(message);
        }
    }

    public static void removeCardOf(WebAppNotificationsCard card) {
        card.requestRemoval();
    }

    public static void badgeClickedOf(WebAppNotificationsCard card, View view) {
        card.onBadgeClicked(view);
    }

    @Override
    public void setHost(Object cardHost) {
        // Any other host type is ignored, so the card keeps its previous host.
        if (cardHost instanceof CardListener)
            this.cardHost = (CardListener) cardHost;
    }

    @Override
    public void onDestroy() {
        // Dropping the host stops later removal and refresh requests from reaching a destroyed
        // host.
        cardHost = null;
    }

    @Override
    public void onPause() {
        WebAppBadges.getInstance().removeListener(badgeListener);
    }

    @Override
    public void onResume() {
        // The listener is added only when there is a positive count to keep current; in every
        // other case the host is asked to refresh the card.
        if (badgeApp == null) {
            requestRefreshIfNeeded();
        } else {
            int badgeCount = WebAppBadges.getInstance().getBadgeCount(badgeApp);
            if (badgeCount > 0) {
                setBadgeCount(badgeCount);
                WebAppBadges.getInstance().addListener(badgeListener);
            } else {
                requestRefreshIfNeeded();
            }
        }
    }

    public static CardRegistry.CardItem notificationSpec = new CardRegistry.CardRuleBase(WebAppNotificationsCard.class) {
        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((WebAppNotificationsCard) view).bindBadge(getRandomBadge());
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // 1001 whenever any badge is visible, one above the 1000 that WebAppCard's spec gives
            // a single web app, and -1 otherwise.
            return hasNotificationBadges() ? 1001 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    public static CardFactory.CardProvider notificationReportSpec = new CardFactory.BaseCardProvider(WebAppNotificationsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Returns 0 when either scan is off or no badges are visible, and 0.5 otherwise.
            if (reportParams.isSavingsScanOff() || reportParams.isPrivacyScanOff() || !hasNotificationBadges())
                return 0.0f;

            return 0.5f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            ((WebAppNotificationsCard) view).bindBadge(getRandomBadge());
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Keeps only the small web app card out of the same report.
            return Collections.singletonList(CardFactory.CardId.WebApp);
        }

    };
}
