/*
 * Card for the apps blocked by the savings feature, read from AppManager's savings-blocked set
 * with false passed as its flag. A CardRegistry rule and a CardFactory provider both gate on
 * isVisible and then store a data mode in timelineFilter. initViews reads that field to choose
 * between mobile wording and all-network wording. The button goes through onCardClick to
 * openSavingsDetails, which opens the savings blocked-apps screen and logs a click.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.PluralIds;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.UsageAccessHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlockedAppsSavingsCard extends BaseCard {
    public static final CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(BlockedAppsSavingsCard.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState state,
                                   CardRegistry.CardContext cardContext) {
            // state.savingsAvailable is used as the subscription flag.
            return isVisible(context, state.savingsAvailable) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((BlockedAppsSavingsCard) view).timelineFilter = state.dataMode;
        }
    };

    public static CardFactory.CardProvider scoreRule = new CardFactory.BaseCardProvider(BlockedAppsSavingsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // The subscription flag is showsTip on mobile reports and showsBanner otherwise. A
            // visible card weighs 0.5 on a mobile savings report and 0.25 on any other report; a
            // hidden card weighs 0.
            if (isVisible(context, params.isMobile() ? params.showsTip : params.showsBanner)) {
                return params.isMobile() && params.isSavings() ? 0.5f : 0.25f;
            }
            return 0;
        }

        // Stores the report period as the filter; only DataMode.Mobile changes the wording in
        // initViews.
        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((BlockedAppsSavingsCard) view).timelineFilter = params.period;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams params) {
            // Lists the background-data card and both network blocked cards as excluded for this
            // provider.
            return Arrays.asList(CardFactory.CardId.BlockedAppsBgData, CardFactory.CardId.BlockedAppsMobile, CardFactory.CardId.BlockedAppsWifi);
        }
    };

    public static void onCardClick(View view) {
        openSavingsDetails(view);
    }

    /**
     * Written by the bind callbacks; null or any mode other than DataMode.Mobile selects the _All
     * strings in initViews.
     */
    private DataMode timelineFilter;

    @Keep
    public BlockedAppsSavingsCard(Context context) {
        super(context);
    }

    /**
     * True only when the flag is set, AppManager reports savings-blocked apps, and usage access
     * needs no request; a false flag skips the AppManager query.
     */
    private static boolean isVisible(Context context, boolean hasSavingsSubscription) {
        return hasSavingsSubscription &&
                AppManager.getInstance(context).hasSavingsBlockedApps(false) &&
                !UsageAccessHelper.getInstance().needsRequest();
    }

    @Override
    protected void initViews() {
        super.initViews();

        Set<AppManager.AppInfo> apps = AppManager.getInstance(getContext()).getSavingsBlockedApps(false);

        iconView.setImageResource(DrawableIds.savingsIcon);
        setIconTint(ColorRes.highlightColor);

        // The singular title is used only for exactly one app; zero or several apps take the
        // plural title.
        if (apps.size() == 1)
            titleView.setText(ResourceIds.blockedSavingsApp);
        else
            titleView.setText(ResourceIds.blockedSavingsApps);

        // Configure message

        int colorAccent = ContextCompat.getColor(getContext(), ColorRes.accentColor);

        // The field is read when initViews runs; mobile is true only for DataMode.Mobile, and a
        // null filter gives false.
        boolean mobile = timelineFilter == DataMode.Mobile;

        // One app's label fills %s, and two labels fill %1$s and %2$s. Any other count uses the
        // plural string with %d replaced, and each inserted value is coloured with the accent
        // colour. For three apps on mobile, mobileBlockedSavingsAppsPlural is picked for 3.
        if (apps.size() == 1) {
            AppManager.AppInfo app = apps.iterator().next();

            int stringRes = mobile ? ResourceIds.savingsBlockedWarningForSingleApp_Mobile : ResourceIds.savingsBlockedWarningForSingleApp_All;

            String stringFormat = getContext().getString(stringRes);

            SpannableStringBuilder message = new SpannableStringBuilder(stringFormat);

            StringUtils.replacePlaceholder(message, "%s", app.getLabel(), new ForegroundColorSpan(colorAccent));

            messageView.setText(message);
        } else if (apps.size() == 2) {
            Iterator<AppManager.AppInfo> it = apps.iterator();
            AppManager.AppInfo app1 = it.next();
            AppManager.AppInfo app2 = it.next();

            int stringRes = mobile ? ResourceIds.savingsBlockedWarningForTwoApps_Mobile : ResourceIds.savingsBlockedWarningForTwoApps_All;

            String stringFormat = getContext().getString(stringRes);

            SpannableStringBuilder message = new SpannableStringBuilder(stringFormat);

            StringUtils.replacePlaceholder(message, "%1$s", app1.getLabel(), new ForegroundColorSpan(colorAccent));
            StringUtils.replacePlaceholder(message, "%2$s", app2.getLabel(), new ForegroundColorSpan(colorAccent));

            messageView.setText(message);
        } else {
            int messageRes = mobile ? PluralIds.mobileBlockedSavingsAppsPlural : PluralIds.wifiBlockedSavingsAppsPlural;

            SpannableStringBuilder message =
                    new SpannableStringBuilder(getResources().getQuantityString(messageRes, apps.size()));

            StringUtils.replacePlaceholder(message, "%d", StringUtils.toDisplayCount(apps.size()), new ForegroundColorSpan(colorAccent));

            messageView.setText(message);
        }

        setPrimaryButtonText(ResourceIds.manageBlockedApps, BlockedAppsSavingsCard::onCardClick);

        Analytics.track(AnalyticsEvent.CARD_BLOCKED_APPS_SAVINGS_DISPLAYED);
    }

    private static void openSavingsDetails(View view) {
        Context context = view.getContext();

        Intent intent = BoostNotificationManager.getBlockedSavingsAppsIntent(context);

        Activity parentActivity = ActivityUtils.getActivity(context);

        // Report screens use the enter-transition helper and other contexts a plain startActivity;
        // the click event is logged after either path.
        if (parentActivity instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }

        Analytics.track(AnalyticsEvent.CARD_BLOCKED_APPS_SAVINGS_CLICKED);
    }
}
