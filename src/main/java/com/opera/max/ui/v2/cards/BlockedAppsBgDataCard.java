/*
 * Card that summarizes apps blocked from background data and opens the background data screen.
 * initViews builds the message from the number of blocked apps, with one or two app names
 * highlighted, or a pluralized count. reportRule weighs the card for report screens and names
 * three other blocked-apps cards as excluded. visibilityRule gives its list priority. Both rules
 * depend on isBlockedAppsActive.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsEvent;
import analytics.Analytics;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.WebConnectionManager;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import res.Colors;
import res.Drawables;
import resources.Plurals;
import res.Strings;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlockedAppsBgDataCard extends BaseCard {
    @Keep
    public BlockedAppsBgDataCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Raw set of AppManager.AppInfo, read once per view setup, so the text does not follow
        // later changes until the views are rebuilt.
        Set apps = AppManager.getInstance(getContext()).getBgBlockedApps();
        this.iconView.setImageResource(Drawables.ic_blocked_apps);
        setIconTint(Colors.blocked_icon_tint);
        // Singular title only for exactly one app; zero and any count above one use the plural
        // title.
        this.titleView.setText(apps.size() == 1 ? Strings.blocked_app_bg_data_title : Strings.blocked_apps_bg_data_title);
        int highlightColor = ContextCompat.getColor(getContext(), Colors.accent);
        // For a set holding one app named A, the message's %s is replaced by A in the accent
        // color.
        if (apps.size() == 1) {
            AppManager.AppInfo appInfo = (AppManager.AppInfo) apps.iterator().next();
            SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(Strings.blocked_app_bg_data_message));
            StringUtils.replacePlaceholder(builder, "%s", appInfo.getLabel(), new ForegroundColorSpan(highlightColor));
            this.messageView.setText(builder);
        } else if (apps.size() == 2) {
            // The set's iteration order decides which label fills %1$s and which fills %2$s.
            Iterator it = apps.iterator();
            AppManager.AppInfo firstApp = (AppManager.AppInfo) it.next();
            AppManager.AppInfo secondApp = (AppManager.AppInfo) it.next();
            SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(Strings.blocked_two_apps_bg_data_message));
            StringUtils.replacePlaceholder(builder, "%1$s", firstApp.getLabel(), new ForegroundColorSpan(highlightColor));
            StringUtils.replacePlaceholder(builder, "%2$s", secondApp.getLabel(), new ForegroundColorSpan(highlightColor));
            this.messageView.setText(builder);
        } else {
            // Covers zero and three or more; getQuantityString picks the plural form for the
            // count, and %d gets the formatted count, for example 5 becomes "5".
            SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getQuantityString(Plurals.blocked_apps_bg_data_message, apps.size()));
            StringUtils.replacePlaceholder(builder, "%d", StringUtils.formatNumber(apps.size()), new ForegroundColorSpan(highlightColor));
            this.messageView.setText(builder);
        }
        setPrimaryButtonText(Strings.card_button_open, new BlockedAppsBgDataCardClickListener());
        Analytics.trackEvent(AnalyticsEvent.CARD_BLOCKED_APPS_BG_DATA_DISPLAYED);
    }

    private static boolean isBlockedAppsActive(Context context, boolean enabled) {
        // Needs the caller's enabled flag, at least one background-blocked app, and no pending
        // usage-access request.
        return enabled && AppManager.getInstance(context).hasBgBlockedApps() && !UsageAccessHelper.getInstance().needsRequest();
    }

    private static void openBlockedApps(View view) {
        Context context = view.getContext();
        Intent backgroundDataIntent = BoostNotificationManager.getBackgroundDataIntent(context);
        // Inside ReportActivity the screen opens with an enter transition; from other hosts it is
        // a plain startActivity.
        if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, backgroundDataIntent);
        } else {
            context.startActivity(backgroundDataIntent);
        }
        Analytics.trackEvent(AnalyticsEvent.CARD_BLOCKED_APPS_BG_DATA_CLICKED);
    }

    /**
     * Static entry point so BlockedAppsBgDataCardClickListener can reach the private handler.
     */
    public static void onClicked(View view) {
        openBlockedApps(view);
    }

    public static CardFactory.CardProvider reportRule = new CardFactory.BaseCardProvider(BlockedAppsBgDataCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            if (BlockedAppsBgDataCard.isBlockedAppsActive(context, WebConnectionManager.ensureInstance(context).isAnyEnabled())) {
                // Savings reports weigh the card at 0.5 and other reports at 0.25, but only while
                // blocked apps are active.
                return reportParams.isSavings() ? 0.5f : 0.25f;
            }
            return 0.0f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Names the savings, mobile and Wi‑Fi blocked-apps cards as excluded for this report.
            return Arrays.asList(CardFactory.CardId.BlockedAppsSavings, CardFactory.CardId.BlockedAppsMobile, CardFactory.CardId.BlockedAppsWifi);
        }
    };
    public static final CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(BlockedAppsBgDataCard.class) {
        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Uses cardState.anyEnabled where the report rule asks WebConnectionManager at once.
            // The other checks are shared.
            return BlockedAppsBgDataCard.isBlockedAppsActive(context, cardState.anyEnabled) ? 0 : -1;
        }
    };
}
