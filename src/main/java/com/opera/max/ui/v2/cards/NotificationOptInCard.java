/*
 * Card that invites the user to turn on the app's notification. cardItem scores it for the card
 * list built by CardRegistry, and cardProvider weights it by the same conditions. Both read the
 * last-shown time that initViews records, so showing the card lowers its later ranking for a day.
 * The primary button opens the notification settings page. A host that is a CardListener lets the
 * card ask for its own removal, and on resume, once the notification is pinned, the card posts a
 * NotificationOptInRunnable.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import resources.DrawableRes;
import app.resources.ResourceIds;

import com.opera.max.ui.grace.NotificationSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.cards.CardRegistry.CardCategory;
import com.opera.max.ui.v2.cards.CardRegistry.CardContext;
import com.opera.max.ui.v2.cards.CardRegistry.CardItem;
import com.opera.max.ui.v2.cards.CardRegistry.CardRuleBase;
import com.opera.max.ui.v2.cards.CardRegistry.CardState;
import com.opera.max.ui.v2.cards.CardFactory.BaseCardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.BoostManager;

public class NotificationOptInCard extends TextScalingCard implements CardHost {

    /**
     * Returns -1, which hides the card, when the feature-flag check fails, when the notification
     * is already pinned to top, or when OEM branding disables the opt-in.
     */
    public static CardItem cardItem = new CardRuleBase(NotificationOptInCard.class) {
        @Override
        public int getPriority(Context context, CardState state, CardContext cardContext) {
            if (!FeatureFlags.isNotSamsungGoPrivacy()
                    || SettingsFacade.getNotificationState().isPinnedToTop()) {
                return -1;
            }

            BoostManager manager = BoostManager.getInstance(context);
            if (manager.isOemBrandingEnabled() && manager.getOemFlags().disableNotificationOptIn) {
                return -1;
            }

            boolean hasCardContext = cardContext != null;
            long lastTimeShown = UiTracker.getInstance().getLastTime(
                    UiTracker.TrackedCard.NOTIFICATION_OPT_IN_CARD);
            // Shown within the last day (86400000 ms)
            boolean recentlyShown = lastTimeShown + 86400000L > System.currentTimeMillis();
            // 0 only when the card was shown recently and a context is present; 0 still keeps the
            // card, because only -1 hides it. A null context, as passed by CardRegistry.isVisible,
            // always gives 500.
            return recentlyShown && hasCardContext
                    ? 0
                    : 500;
        }

        @Override
        public CardCategory getCategory() {
            return CardCategory.Other;
        }
    };

    public static CardProvider cardProvider = new BaseCardProvider(NotificationOptInCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Returns 0 under the same three conditions for which cardItem returns -1.
            if (!FeatureFlags.isNotSamsungGoPrivacy()
                    || SettingsFacade.getNotificationState().isPinnedToTop()) {
                return 0f;
            }

            BoostManager manager = BoostManager.getInstance(context);
            if (manager.isOemBrandingEnabled() && manager.getOemFlags().disableNotificationOptIn) {
                return 0f;
            }

            long lastTimeShown = UiTracker.getInstance().getLastTime(
                    UiTracker.TrackedCard.NOTIFICATION_OPT_IN_CARD);
            // Not shown within the last day (86400000 ms)
            boolean firstTime = lastTimeShown + 86400000L <= System.currentTimeMillis();
            return firstTime ? 0.5F : 0.25F;
        }
    };

    private CardListener cardListener;

    @Keep
    public NotificationOptInCard(Context context) {
        super(context);
    }

    /**
     * These static methods let other classes reach the private openSettings and requestRemoval.
     */
    public static void handleOptInClick(NotificationOptInCard card, View view) {
        card.openSettings(view);
    }

    public static void requestRemovalFrom(NotificationOptInCard card) {
        card.requestRemoval();
    }

    private void openSettings(View view) {
        NotificationSettings
                .openSettingsPage(this.getContext(),
                        NotificationSettings.NotificationSettingType.MasterNotification, true);
        Analytics.logEvent(AnalyticsEvent.CARD_NOTIFICATION_OPT_IN_CLICKED);
    }

    /**
     * Does nothing until a CardListener host is set, or after onDestroy has cleared it.
     */
    private void requestRemoval() {
        if (cardListener != null) {
            cardListener.requestCardRemoval(this);
        }
    }

    private void postOptInAction() {
        if (cardListener != null) {
            // View.post runs the runnable later on the UI thread, after the current work has
            // finished.
            this.post(new NotificationOptInRunnable(this));
        }
    }

    @Override
    public void setHost(Object host) {
        // Hosts that are not a CardListener are ignored and leave the current listener unchanged.
        if (host instanceof CardListener) {
            this.cardListener = (CardListener) host;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.iconView.setImageResource(DrawableRes.ic_notification_opt_in);
        this.titleView.setText(ResourceMapper
                .getSettingsStringId(PromoStringKey.SS_KEEP_ON_TOP_OF_THINGS_HEADER));
        this.messageView.setText(ResourceMapper
                .getSettingsStringId(PromoStringKey.SS_KNOW_WHAT_IS_HAPPENING_WITH_YOUR_DATA_ADD_A_SAMSUNG_MAX_NOTIFICATION_TO_THE_NOTIFICATION_PANEL));
        this.setPrimaryButtonText(ResourceIds.notification_opt_in_button,
                new NotificationOptInClickListener(this));
        // Each call resets the timestamp behind the one-day checks in cardItem and cardProvider.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.NOTIFICATION_OPT_IN_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_NOTIFICATION_OPT_IN_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        cardListener = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        // Pinning can happen while the card is paused, for example on the settings page opened by
        // the button, so the state is checked again on each resume.
        if (SettingsFacade.getNotificationState().isPinnedToTop()) {
            this.postOptInAction();
        }
    }
}
