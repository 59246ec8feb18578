/*
 * Card that invites the user to turn on background data alerts. Two static rules decide when it
 * appears: displayRule returns a priority, 0 to show and -1 to hide, and weightRule returns a
 * weight for report screens. Both require the compact layout with cards not hidden, and both drop
 * the card once alerts are on and usage access is granted. initViews records each showing in
 * UiTracker, which feeds the 24-hour checks in both rules. The button opens the alert settings
 * page. On resume, if alerts are now on, the card posts BgDataAlertOptInCardRunnable, but only
 * when its host is a CardListener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.AnalyticsEvent;
import analytics.Analytics;
import com.opera.max.ui.grace.NotificationSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.UsageAccessHelper;
import res.Colors;
import res.Drawables;
import res.Strings;

public class BgDataAlertOptInCard extends BaseCard implements CardHost {
    private Object host;
    public static CardRegistry.CardItem displayRule = new CardRegistry.CardRuleBase(BgDataAlertOptInCard.class) {
        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            if (UiUtils.shouldUseCompactLayout(context) && !FeatureFlags.getInstance().shouldHideCards()) {
                // Once alerts are on and the usage permission is present, the card has nothing
                // left to offer, so it is hidden.
                if (SettingsFacade.isBackgroundAlertsOn(context) && !UsageAccessHelper.getInstance().isPermissionMissing()) {
                    return -1;
                }
                // With a null cardContext, the 24-hour suppression below is skipped and the card
                // returns priority 0 even if it was shown recently.
                boolean hasContext = cardContext != null;
                // hidden for a day after it was last shown
                if (UiTracker.getInstance().getLastTime(UiTracker.TrackedCard.BG_DATA_ALERT_OPT_IN_CARD) + 86400000L > System.currentTimeMillis() && hasContext) {
                    // 86400000 ms is 24 hours; for example, a card last shown 3 hours ago gives
                    // lastTime + 24h later than now, so the rule returns -1.
                    return -1;
                }
                return 0;
            }
            return -1;
        }
    };
    public static CardFactory.CardProvider weightRule = new CardFactory.BaseCardProvider(BgDataAlertOptInCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // The same compact-layout and hide-cards gate as displayRule, so the two rules agree
            // on when the card is possible at all.
            if (!UiUtils.shouldUseCompactLayout(context) || FeatureFlags.getInstance().shouldHideCards()) {
                return 0.0f;
            }
            if (SettingsFacade.isBackgroundAlertsOn(context) && !UsageAccessHelper.getInstance().isPermissionMissing()) {
                return 0.0f;
            }
            // Privacy reports and reports with the savings scan off never show it; a report with
            // the scan on always gets 0.25, whatever the last-shown time.
            if (reportParams.isPrivacy() || reportParams.isSavingsScanOff()) {
                return 0.0f;
            }
            if (reportParams.isSavingsScanOn()) {
                return 0.25f;
            }
            // lower weight if it was shown within the last day
            return (UiTracker.getInstance().getLastTime(UiTracker.TrackedCard.BG_DATA_ALERT_OPT_IN_CARD) + 86400000L) > System.currentTimeMillis() ? 0.25f : 0.5f;
        }
    };


    @Keep
    public BgDataAlertOptInCard(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object host) {
        // Kept only for the removal path; it must be a CardListener there.
        this.host = host;
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.iconView.setImageResource(Drawables.ic_bg_data_alert);
        setIconTint(Colors.accent);
        this.titleView.setText(Strings.bg_data_alert_opt_in_title);
        this.messageView.setText(Strings.bg_data_alert_opt_in_message);
        setPrimaryButtonText(Strings.card_button_open, new BgDataAlertOptInClickListener(this));
        // Recorded on every view setup, which restarts the 24-hour window used by both static
        // rules.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.BG_DATA_ALERT_OPT_IN_CARD);
        Analytics.trackEvent(AnalyticsEvent.CARD_BG_DATA_ALERT_OPT_IN_DISPLAYED);
    }

    @Override
    public void onResume() {
        // Checked on each resume, so a user who returns from the settings page with alerts on
        // triggers the follow-up at once.
        if (SettingsFacade.isBackgroundAlertsOn(getContext()) && !UsageAccessHelper.getInstance().isPermissionMissing()) {
            postOptInAction();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    private void turnOnBackgroundDataAlerts(View view) {
        NotificationSettings.openSettingsPage(getContext(), NotificationSettings.NotificationSettingType.BackgroundDataAlerts, true);
        Analytics.trackEvent(AnalyticsEvent.CARD_BG_DATA_ALERT_OPT_IN_TURN_ON_CLICK);
    }

    /**
     * Static entry point that forwards to the private requestRemoval.
     */
    public static void removeCard(BgDataAlertOptInCard card) {
        card.requestRemoval();
    }

    /**
     * The host cast is unchecked here; postOptInAction checks instanceof CardListener before
     * posting, which keeps that route within the cast's requirement.
     */
    private void requestRemoval() {
        ((CardListener) this.host).requestCardRemoval(this);
    }

    /**
     * Static entry point that forwards a button click to the private handler.
     */
    public static void onTurnOnClicked(BgDataAlertOptInCard card, View view) {
        card.turnOnBackgroundDataAlerts(view);
    }

    private void postOptInAction() {
        if (this.host instanceof CardListener) {
            // Posting defers the work to the view's message queue instead of running it inside
            // onResume.
            post(new BgDataAlertOptInCardRunnable(this));
        }
    }
}
