/*
 * Card listing the apps blocked on either mobile data or Wi-Fi; one class serves both networks
 * through a boolean flag. Two pairs of static rules, one rule per network in each pair, decide
 * placement. The CardRegistry rules give a home-list priority and the CardFactory providers give a
 * report weight. Both kinds gate on matchesFilter and then call bindContent with their flag.
 * bindContent reads the blocked set from AppManager, fills the icon, title and message, wires the
 * button and logs a display event; a tap opens the matching blocked-apps screen.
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

public class BlockedAppsNetworkCard extends BaseCard {

    /**
     * The Wi-Fi and mobile instances differ only in the flag they pass to matchesFilter and
     * bindContent.
     */
    public static final CardRegistry.CardItem wifiVisibilityRule = new MobileVisibilityRule(false);
    public static final CardRegistry.CardItem mobileVisibilityRule = new MobileVisibilityRule(true);

    public static CardFactory.CardProvider wifiScoreRule = new MobileScoreRule(false);
    public static CardFactory.CardProvider mobileScoreRule = new MobileScoreRule(true);

    private static class MobileVisibilityRule extends CardRegistry.CardRuleBase {
        private final boolean mobile;

        MobileVisibilityRule(boolean mobile) {
            super(BlockedAppsNetworkCard.class);
            this.mobile = mobile;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState state,
                                   CardRegistry.CardContext cardContext) {
            // Priority 0 shows the card and -1 hides it; the state's data mode must equal this
            // rule's network and the timeline must be visible.
            return matchesFilter(context, mobile, state.dataMode, state.timelineVisible) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }

        /**
         * Binding passes only the network flag, so the view must be a BlockedAppsNetworkCard; all
         * content is read from AppManager during binding.
         */
        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((BlockedAppsNetworkCard) view).bindContent(mobile);
        }
    }

    private static class MobileScoreRule extends CardFactory.BaseCardProvider {
        private final boolean mobile;

        MobileScoreRule(boolean mobile) {
            super(BlockedAppsNetworkCard.class);
            this.mobile = mobile;
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // params.period is passed as the timeline filter and params.isNotPremium fills the
            // timelineVisible argument. On a match the weight is 0.5 for a report that is both
            // mobile and savings, otherwise 0.25; a Wi-Fi savings report, for example, gets 0.25.
            // No match gives 0.
            if (matchesFilter(context, mobile, params.period, params.isNotPremium))
                return params.isMobile() && params.isSavings() ? 0.5f : 0.25f;
            return 0;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((BlockedAppsNetworkCard) view).bindContent(mobile);
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams params) {
            // Each network card excludes the other network's card plus the savings and
            // background-data cards; for mobile = true the list is BlockedAppsSavings,
            // BlockedAppsBgData, BlockedAppsWifi.
            CardFactory.CardId blockedCard = mobile ? CardFactory.CardId.BlockedAppsWifi : CardFactory.CardId.BlockedAppsMobile;
            return Arrays.asList(CardFactory.CardId.BlockedAppsSavings, CardFactory.CardId.BlockedAppsBgData, blockedCard);
        }
    }
    public static void onCardClick(boolean mobile, View view) {
        openBlockedApps(mobile, view);
    }

    @Keep
    public BlockedAppsNetworkCard(Context context) {
        super(context);
    }

    /**
     * True only if all four checks hold: the filter equals DataMode.Mobile for true or
     * DataMode.Wifi for false, the visible flag is set, AppManager reports blocked apps for that
     * network, and usage access needs no request. Short-circuiting skips AppManager when either of
     * the first two checks fails.
     */
    private static boolean matchesFilter(Context context, boolean mobile, DataMode timelineFilter,
                                         boolean timelineVisible) {
        return timelineFilter == (mobile ? DataMode.Mobile : DataMode.Wifi) &&
                timelineVisible &&
                AppManager.getInstance(context).hasBlockedApps(mobile) &&
                !UsageAccessHelper.getInstance().needsRequest();
    }

    private void bindContent(boolean mobile) {
        // The set is read fresh on each bind, so the text follows its current size, not what
        // matchesFilter saw.
        Set<AppManager.AppInfo> apps = AppManager.getInstance(getContext()).getBlockedApps(mobile);

        iconView.setImageResource(mobile ? DrawableIds.mobileIcon : DrawableIds.wifiIcon);
        setIconTint(ColorRes.highlightColor);

        if (apps.size() == 1) {
            titleView.setText(mobile ? ResourceIds.blockedMobileDataApp : ResourceIds.blockedWifiApp);
        } else {
            titleView.setText(mobile ? ResourceIds.blockedMobileDataApps : ResourceIds.blockedWifiApps);
        }

        // Configure message

        int colorAccent = ContextCompat.getColor(getContext(), ColorRes.accentColor);

        // Exactly one app puts its label into %s, and two apps fill %1$s and %2$s in iteration
        // order. Every other size, including zero, uses the plural string with the count in %d;
        // for five apps the quantity string is picked for 5 and %d becomes the display form of 5.
        // Each inserted value gets the accent colour span.
        if (apps.size() == 1) {
            AppManager.AppInfo app = apps.iterator().next();

            String stringFormat = getContext().getString(mobile ? ResourceIds.blockedWarningForMobileDataForSingleApp : ResourceIds.blockedWarningForWifiForSingleApp);

            SpannableStringBuilder message = new SpannableStringBuilder(stringFormat);

            StringUtils.replacePlaceholder(message, "%s", app.getLabel(), new ForegroundColorSpan(colorAccent));

            messageView.setText(message);
        } else if (apps.size() == 2) {
            Iterator<AppManager.AppInfo> it = apps.iterator();
            AppManager.AppInfo app1 = it.next();
            AppManager.AppInfo app2 = it.next();

            String stringFormat = getContext().getString(mobile ? ResourceIds.blockedWarningForMobileDataForTwoApps : ResourceIds.blockedWarningForWifiForTwoApps);

            SpannableStringBuilder message = new SpannableStringBuilder(stringFormat);

            StringUtils.replacePlaceholder(message, "%1$s", app1.getLabel(), new ForegroundColorSpan(colorAccent));
            StringUtils.replacePlaceholder(message, "%2$s", app2.getLabel(), new ForegroundColorSpan(colorAccent));

            messageView.setText(message);
        } else {
            int messageRes = mobile ? PluralIds.mobileBlockedAppsPlural : PluralIds.wifiBlockedAppsPlural;

            SpannableStringBuilder message =
                    new SpannableStringBuilder(getResources().getQuantityString(messageRes, apps.size()));

            StringUtils.replacePlaceholder(message, "%d", StringUtils.toDisplayCount(apps.size()), new ForegroundColorSpan(colorAccent));

            messageView.setText(message);
        }

        setPrimaryButtonText(ResourceIds.manageBlockedApps, v -> onCardClick(mobile, v));

        // A display event is logged on every bind, so rebinding the same view logs again.
        Analytics.track(mobile ? AnalyticsEvent.CARD_BLOCKED_APPS_MOBILE_DISPLAYED : AnalyticsEvent.CARD_BLOCKED_APPS_WIFI_DISPLAYED);
    }

    private static void openBlockedApps(boolean mobile, View view) {
        Context context = view.getContext();

        Intent intent = mobile ? BoostNotificationManager.getBlockedMobileAppsIntent(context) : BoostNotificationManager.getBlockedWifiAppsIntent(context);

        Activity parentActivity = ActivityUtils.getActivity(context);

        // Inside a ReportActivity the screen opens through the enter-transition helper, and from
        // any other context with a plain startActivity; the click is logged after either path.
        if (parentActivity instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }

        Analytics.track(mobile ? AnalyticsEvent.CARD_BLOCKED_APPS_MOBILE_CLICKED : AnalyticsEvent.CARD_BLOCKED_APPS_WIFI_CLICKED);
    }
}
