/*
 * Promotes one randomly chosen web app on a card, with an open or install button, and keeps a
 * notification badge beside its title. bindWebApp fills icon, title, message and button from the
 * app's entry and records the display. While the card is resumed, a badge listener is registered,
 * and refreshBadge redraws the badge only when the count changes. When no app was bound, onResume
 * posts a refresh request to the host, provided the host is a CardListener. Two static specs give
 * the card its priority on the dashboard and its weight in reports.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.widget.TextViewCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;
import app.ui.ActivityUtils;
import app.resources.DimenRes;
import app.resources.ResourceIds;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class WebAppCard extends BaseCard implements CardHost {
    /**
     * App shown by the card; stays null when binding found no app, which makes onResume ask the
     * host for a refresh.
     */
    private AppManager.AppInfo webApp;
    /**
     * Host passed in through setHost; removal and refresh requests rely on it being a
     * CardListener.
     */
    private Object cardHost;
    /**
     * Last badge count drawn; starts at -1 so that the first count read that differs from -1
     * triggers a redraw.
     */
    private int badgeCount = -1;
    private final WebAppBadges.BadgeListener badgeListener = new WebAppCardBadgeListener(this);

    @Keep
    public WebAppCard(Context context) {
        super(context);
    }

    /**
     * Picks one listed web app uniformly with a new Random, or returns null when none are listed.
     */
    public static AppManager.AppInfo pickRandomWebApp(Context context) {
        List<AppManager.AppInfo> apps = getWebApps(context);
        return apps.isEmpty() ? null : apps.get(new Random().nextInt(apps.size()));
    }

    private void bindWebApp(AppManager.AppInfo appInfo) {
        // Stored before the null checks, so a null app leaves webApp null and onResume then
        // requests a refresh.
        webApp = appInfo;
        if (appInfo == null)
            return;

        WebAppManager.WebAppEntry webApp = appInfo.getWebAppEntry();
        if (webApp == null)
            return;

        iconView.setImageDrawable(webApp.config.getIcon(getContext()));
        titleView.setText(webApp.config.getTitle(getContext()));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(DimenRes.card_title_drawable_padding));
        titleView.setSingleLine();

        // Flag 4 picks the message without the ad-blocking claim; useAppStrings picks app strings
        // over settings strings mapped from PromoStringKey, and each message takes the app's
        // config name.
        if (webApp.config.hasFlag((byte) 4)) {
            if (BoostManager.useAppStrings()) {
                messageView.setText(getContext().getString(ResourceIds.web_app_storage_privacy_message, webApp.config.name));
            } else {
                messageView.setText(getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_PS), webApp.config.name));
            }
        } else {
            if (BoostManager.useAppStrings()) {
                messageView.setText(getContext().getString(ResourceIds.web_app_storage_privacy_ads_message, webApp.config.name));
            } else {
                messageView.setText(getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SAVE_DATA_AND_DEVICE_STORAGE_ENHANCE_YOUR_PRIVACY_AND_BLOCK_ADS_IN_PS), webApp.config.name));
            }
        }

        // Reads open when the app is installed and install otherwise; the click listener receives
        // this entry.
        primaryButton.setText(WebAppUtils.isInstalled(webApp.config) ? ResourceIds.web_app_open : ResourceIds.web_app_install);
        setPrimaryButtonOnClickListener(new WebAppCardClickListener(webApp));

        // Every bind counts as a display, both for UiTracker and for analytics.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.WEB_APP_CARD);
        Analytics.create(AnalyticsEvent.CARD_WEB_APP_DISPLAYED).send();
    }

    private static void openWebApp(WebAppManager.WebAppEntry webApp, View view) {
        WebAppUtils.launch(view.getContext(), webApp.config.getId(), "WebAppCard");
        Analytics.create(AnalyticsEvent.CARD_WEB_APP_CLICKED).send();
    }

    /**
     * The cast needs the host to be a CardListener when this runs.
     */
    private void requestRemoval() {
        ((CardListener) cardHost).requestCardRemoval(this);
    }

    private void requestRefreshIfNeeded() {
        if (cardHost instanceof CardListener) {
            // Posting defers the runnable to the view's message queue instead of running it inside
            // onResume.
            post(new WebAppCardRunnable(this));
        }
    }

    private void refreshBadge() {
        WebAppManager.WebAppEntry webApp = (this.webApp != null ? this.webApp.getWebAppEntry() : null);
        if (webApp == null)
            return;

        int badgeCount = WebAppBadges.getInstance().getBadgeCount(webApp);

        // Only a changed count rebuilds the badge; a null drawable clears the title's end
        // drawable, and a non-null one is inset 2.5 dp from the top.
        if (badgeCount != this.badgeCount) {
            this.badgeCount = badgeCount;
            Drawable badge = WebAppBadges.getInstance().createBadgeDrawable(getContext(), this.webApp, false);
            InsetDrawable badgeInset = (badge != null ? new InsetDrawable(badge, 0, ActivityUtils.dpToPx(getContext(), 2.5f), 0, 0) : null);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(titleView, null, null, badgeInset, null);
        }
    }

    @Override
    public void setHost(Object cardHost) {
        this.cardHost = cardHost;
    }

    @Override
    public void onDestroy() {
        //Empty
    }

    @Override
    public void onPause() {
        WebAppBadges.getInstance().removeListener(badgeListener);
    }

    @Override
    public void onResume() {
        // Listens for badge changes only while resumed, paired with the removal in onPause, and
        // refreshes at once because changes made while paused were not heard.
        WebAppBadges.getInstance().addListener(badgeListener);
        refreshBadge();
        if (webApp == null) {
            requestRefreshIfNeeded();
        }
    }

    /**
     * Static entry points that reach this card's private methods.
     */
    public static void removeCardOf(WebAppCard card) {
        card.requestRemoval();
    }

    public static void refreshBadgeOf(WebAppCard card) {
        card.refreshBadge();
    }

    public static void openWebAppOf(WebAppManager.WebAppEntry webApp, View view) {
        openWebApp(webApp, view);
    }

    public static List<AppManager.AppInfo> getWebApps(Context context) {
        return WebAppUtils.listWebApps(context, null);
    }

    public static CardRegistry.CardItem ultraAppSpec = new CardRegistry.CardRuleBase(WebAppCard.class) {
        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((WebAppCard) view).bindWebApp(pickRandomWebApp(view.getContext()));
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Example: when WebAppsCard can show, -1; otherwise one web app gives 1000, two or
            // more give 0, and none gives -1.
            if (WebAppsCard.canShow()) {
                return -1;
            } else {
                List<AppManager.AppInfo> webApps = getWebApps(context);
                if (webApps.size() == 1) {
                    return 1000;
                } else if (!webApps.isEmpty()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.UltraApp;
        }
    };

    public static CardFactory.CardProvider webAppsReportSpec = new CardFactory.BaseCardProvider(WebAppCard.class) {

        private boolean hasWebApps(Context context) {
            return getWebApps(context).size() >= 1;
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Returns 0 when either scan is off or no web apps are listed, and 0.5 otherwise.
            if (reportParams.isSavingsScanOff() || reportParams.isPrivacyScanOff() || !hasWebApps(context))
                return 0.0f;

            return 0.5f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            ((WebAppCard) view).bindWebApp(pickRandomWebApp(view.getContext()));
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Showing this card keeps the big web app card, the web apps and web games cards and
            // the launcher link out of the same report.
            return Arrays.asList(CardFactory.CardId.WebAppBig, CardFactory.CardId.WebApps, CardFactory.CardId.WebGames, CardFactory.CardId.UltraLauncherLink);
        }

    };
}
