/*
 * Shows a larger card for one randomly chosen web app: a category-tinted frame with the app icon
 * inside, a tagline plus privacy message, and an open or install button. It follows the same badge
 * cycle as WebAppCard, with the listener added in onResume, removed in onPause and the badge
 * redrawn only when its count changes. A click launches the app and, once enableFinishOnClick has
 * been called, also finishes the hosting activity. Its dashboard priority, category and report
 * weight are taken from WebAppCard's specs, so both cards qualify under the same conditions.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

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
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import app.resources.ResourceIds;

import java.util.Arrays;
import java.util.List;

public class WebAppCardBig extends TextScalingCard implements CardHost {
    private AppManager.AppInfo webApp;
    private Object cardHost;
    private int badgeCount = -1;
    /**
     * Badge listener added in onResume and removed in onPause.
     */
    private final WebAppBadges.BadgeListener badgeListener = new BadgeUpdateListener(this);
    /**
     * Set only through enableFinishOnClick; it is never cleared here.
     */
    private boolean finishOnClick;

    @Keep
    public WebAppCardBig(Context context) {
        super(context);
    }

    /**
     * The cast needs the host to be a CardListener when this runs.
     */
    private void requestRemoval() {
        ((CardListener) cardHost).requestCardRemoval(this);
    }

    private void requestRefreshIfNeeded() {
        if (cardHost instanceof CardListener) {
            // Posts only for a CardListener host; the runnable runs later from the view's message
            // queue.
            post(new WebAppCardBigRunnable(this));
        }
    }

    private void refreshBadge() {
        WebAppManager.WebAppEntry webApp = (this.webApp != null ? this.webApp.getWebAppEntry() : null);
        if (webApp == null)
            return;

        int badgeCount = WebAppBadges.getInstance().getBadgeCount(webApp);

        // A count equal to the last one drawn leaves the title untouched; the first count that
        // differs from the initial -1 draws the badge, inset 2.5 dp from the top.
        if (badgeCount != this.badgeCount) {
            this.badgeCount = badgeCount;
            Drawable badge = WebAppBadges.getInstance().createBadgeDrawable(getContext(), this.webApp, false);
            InsetDrawable badgeInset = (badge != null ? new InsetDrawable(badge, 0, ActivityUtils.dpToPx(getContext(), 2.5f), 0, 0) : null);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(titleView, null, null, badgeInset, null);
        }
    }

    public static void removeCardOf(WebAppCardBig card) {
        card.requestRemoval();
    }

    public static void refreshBadgeOf(WebAppCardBig card) {
        card.refreshBadge();
    }

    /**
     * Static entry points that reach this card's private methods.
     */
    public static void openWebAppOf(WebAppCardBig card, WebAppManager.WebAppEntry webApp, View view) {
        card.onWebAppClicked(webApp, view);
    }

    private void onWebAppClicked(WebAppManager.WebAppEntry webApp, View view) {
        WebAppUtils.launch(view.getContext(), webApp.config.getId(), "WebAppCardBig");
        // The app is launched before the activity is finished; with no activity found from the
        // view's context, only the launch happens.
        if(finishOnClick) {
            Activity activity = ActivityUtils.getActivity(view.getContext());
            if (activity != null) {
                activity.finish();
            }
        }
        Analytics.create(AnalyticsEvent.CARD_WEB_APP_BIG_CLICKED).send();
    }

    public void enableFinishOnClick() {
        finishOnClick = true;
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
        // Refreshes at once because badge changes made while paused were not heard.
        WebAppBadges.getInstance().addListener(badgeListener);
        refreshBadge();
        if (webApp == null) {
            requestRefreshIfNeeded();
        }
    }

    public void bindWebApp(AppManager.AppInfo appInfo) {
        // Stored before the checks, so a null app leaves webApp null and onResume then requests a
        // refresh.
        webApp = appInfo;
        if (appInfo == null)
            return;

        WebAppManager.WebAppEntry webApp = appInfo.getWebAppEntry();
        if (webApp == null)
            return;

        // Utility is the default; the first matching category wins, in the order social, video,
        // shopping, news, game, utility, so an app flagged both social and game gets the social
        // tint.
        int tint = ColorRes.web_app_utility;

        if (webApp.config.isSocial()) {
            tint = ColorRes.web_app_social;
        } else if (webApp.config.isVideo()) {
            tint = ColorRes.web_app_video;
        } else if (webApp.config.isShopping()) {
            tint = ColorRes.web_app_shopping;
        } else if (webApp.config.isNews()) {
            tint = ColorRes.web_app_news;
        } else if (webApp.config.isGame()) {
            tint = ColorRes.web_app_game;
        } else if (webApp.config.isUtility()) {
            tint = ColorRes.web_app_utility;
        }

        iconView.setImageResource(DrawableRes.ic_web_app_frame);
        setIconTint(tint);
        int iconSize = getResources().getDimensionPixelSize(DimenRes.web_app_big_icon_size);
        // The app icon is sized to a fixed square and centred over the tinted frame set just
        // above.
        icon.setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        icon.setImageDrawable(webApp.config.getIcon(getContext()));
        icon.setVisibility(View.VISIBLE);
        titleView.setText(webApp.config.getTitle(getContext()));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(DimenRes.card_title_drawable_padding));
        titleView.setSingleLine();

        // The message starts with the tagline and a space; the privacy message chosen below by
        // flag 4 and useAppStrings is appended to it.
        StringBuilder message = new StringBuilder(getContext().getString(BoostManager.useAppStrings() ? ResourceIds.web_app_big_tagline : ResourceMapper.getSettingsStringId(PromoStringKey.SS_ULTRA_FAST_ULTRA_LITE_AND_ULTRA_PRIVATE)) + " ");

        if (webApp.config.hasFlag((byte) 4)) {
            if (BoostManager.useAppStrings()) {
                message.append(getContext().getString(ResourceIds.web_app_storage_privacy_message, webApp.config.name));
            } else {
                message.append(getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_PS), webApp.config.name));
            }
        } else {
            if (BoostManager.useAppStrings()) {
                message.append(getContext().getString(ResourceIds.web_app_storage_privacy_ads_message, webApp.config.name));
            } else {
                message.append(getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SAVE_DATA_AND_DEVICE_STORAGE_ENHANCE_YOUR_PRIVACY_AND_BLOCK_ADS_IN_PS), webApp.config.name));
            }
        }

        messageView.setText(message);
        primaryButton.setText(WebAppUtils.isInstalled(webApp.config) ? ResourceIds.web_app_open : ResourceIds.web_app_install);
        // The listener keeps this card so that the click can apply finishOnClick.
        setPrimaryButtonOnClickListener(new WebAppCardBigClickListener(this, webApp));

        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.WEB_APP_BIG_CARD);

        Analytics.create(AnalyticsEvent.CARD_WEB_APP_BIG_DISPLAYED).send();
    }

    public static CardRegistry.CardItem ultraAppSpec = new CardRegistry.CardRuleBase(WebAppCardBig.class) {
        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((WebAppCardBig) view).bindWebApp(WebAppCard.pickRandomWebApp(view.getContext()));
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Delegates to WebAppCard's spec, so both cards get the same priority from the same
            // web app count.
            return WebAppCard.ultraAppSpec.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return WebAppCard.ultraAppSpec.getCategory();
        }
    };

    public static CardFactory.CardProvider webAppBigReportSpec = new CardFactory.BaseCardProvider(WebAppCardBig.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Same weight as the small card: 0 with either scan off or no web apps, and 0.5
            // otherwise.
            return WebAppCard.webAppsReportSpec.getWeight(context, reportParams);
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            ((WebAppCardBig) view).bindWebApp(WebAppCard.pickRandomWebApp(view.getContext()));
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Excludes the small web app card instead of itself, plus the same other cards that
            // the small card excludes.
            return Arrays.asList(CardFactory.CardId.WebApp, CardFactory.CardId.WebApps, CardFactory.CardId.WebGames, CardFactory.CardId.UltraLauncherLink);
        }

    };
}
