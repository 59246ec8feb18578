/*
 * Tells the user that privacy protection is active and routes a click to the privacy report. The
 * registry rule and the report score both require that boost is not running, and the CardHost
 * hooks keep no state.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;

import res.Colors;
import res.Drawables;
import res.Strings;

public class PrivacyActivatedCard extends BaseCard implements CardHost {

    public static CardRegistry.CardItem rule = new CardRegistry.CardRuleBase(PrivacyActivatedCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext context2) {
            // Priority 0 only when boost is idle and privacy is both on and available; any other
            // combination returns -1.
            return (!BoostManager.isBoostRunning() && state.privacyOn && state.privacyAvailable) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Privacy;
        }
    };

    public static CardFactory.CardProvider scoreRule = new CardFactory.BaseCardProvider(PrivacyActivatedCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Data counts as allowed when the timeline mode is unsupported or Wi-Fi is connected.
            boolean dataAllowed = !UiUtils.getTimelineMode().isSupported() || ConnectivityMonitor.getInstance(context).isWifiConnected();
            // All four conditions must hold to score 0.25. For example, a Wi-Fi report with boost
            // stats but savings scan off scores 0.
            return (!BoostManager.isBoostRunning() && dataAllowed && reportParams.hasBoostStats && reportParams.isSavingsScanOn()) ? 0.25f : 0;
        }
    };

    public static void handleClick(View view) {
        openReport(view);
    }

    // Opens the privacy report, or starts the notification's intent when already inside ReportActivity.
    private static void openReport(View view) {
        Context context = view.getContext();
        Analytics.trackEvent(AnalyticsEvent.CARD_PRIVACY_ACTIVATED_CLICKED);
        // Inside ReportActivity it starts the notification action intent with an enter transition
        // instead of opening another ReportActivity. Elsewhere it opens the report for Privacy
        // with DataMode.Both, tagged with this card's id.
        if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, BoostNotificationManager.getActionIntent26(context));
        } else {
            ReportActivity.startWithResult(context, ReportActivity.ResultType.Privacy, DataMode.Both, CardFactory.CardId.PrivacyActivated);
        }
    }

    @Keep
    public PrivacyActivatedCard(Context context) {
        super(context);
    }

    /**
     * All four CardHost callbacks are empty, since the card keeps no host reference or lifecycle
     * state to update.
     */
    @Override
    public void setHost(Object event) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.iconView.setImageResource(Drawables.privacyIcon);
        setIconTint(Colors.iconColor);
        this.titleView.setText(Strings.privacyActivatedTitle);
        this.messageView.setText(Strings.privacyActivatedMessage);
        // Via BaseCard, the listener becomes a 1000 ms debounced click on the card rather than on
        // the button view.
        setPrimaryButtonText(Strings.privacyActivatedButton, new PrivacyActivatedCardClickListener());
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.PRIVACY_ACTIVATED_CARD);
        Analytics.trackEvent(AnalyticsEvent.CARD_PRIVACY_ACTIVATED_DISPLAYED);
    }
}
