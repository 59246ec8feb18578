/*
 * A card announcing that savings are active, drawn for mobile or Wi-Fi data. initViews sets mobile
 * defaults and records the display. setDataMode, called from either selection rule's bind step,
 * then replaces the texts, icon and button listener for the given mode. The button opens a boost
 * intent inside ReportActivity and a savings report anywhere else, logging the same click event in
 * both cases.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.ui.ActivityUtils;

public class SavingsActivatedCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem descriptor = new CardRegistry.CardRuleBase(SavingsActivatedCard.class) {
        // Applies the registry state's data mode to the bound card.
        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((SavingsActivatedCard) view).setDataMode(state.dataMode);
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 when savings are available, -1 otherwise.
            return state.savingsAvailable ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }
    };
    public static CardFactory.CardProvider scoring = new CardFactory.BaseCardProvider(SavingsActivatedCard.class) {
        // Binds using params.period as the data mode.
        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((SavingsActivatedCard) view).setDataMode(params.period);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.5 requires the privacy scan to be on and either a banner on Wi-Fi or a tip
            // on mobile. For example, showsBanner true on Wi-Fi with privacy scan on gives 0.5,
            // while showsTip true on Wi-Fi gives 0.
            boolean passes = params.showsBanner && ConnectivityMonitor.getInstance(context).isWifiConnected();
            passes = passes || params.showsTip && ConnectivityMonitor.getInstance(context).isMobileConnected();
            if (passes && params.isPrivacyScanOn()) {
                return 0.5f;
            }
            return 0;
        }
    };

    @Keep
    public SavingsActivatedCard(Context context) {
        super(context);
    }

    public SavingsActivatedCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void handlePrimaryClick(SavingsActivatedCard activatedCard, DataMode dataMode, View view) {
        activatedCard.onPrimaryClick(dataMode, view);
    }

    public static void handleBoostClick(View view) {
        launchBoostIntent(view);
    }

    /**
     * Starts the savings boost intent with an enter transition, then logs the same click event as
     * onPrimaryClick.
     */
    private static void launchBoostIntent(View view) {
        ActivityUtils.startActivityWithEnterTransition(view.getContext(), BoostNotificationManager.getSavingsIntent(view.getContext()));
        Analytics.logEvent(AnalyticsEvent.CARD_SAVINGS_ACTIVATED_CLICKED);
    }

    private void applyIcon(DataMode dataMode) {
        if (dataMode == DataMode.Mobile) {
            iconView.setImageResource(ResourceIds2.savingsMobileIcon);
        } else {
            iconView.setImageResource(ResourceIds2.savingsWifiIcon);
        }
    }

    /**
     * Only Mobile gets mobile texts, with an edition-specific title when the edition is active;
     * any other mode gets the Wi-Fi title and message.
     */
    private void applyTexts(DataMode dataMode) {
        if (dataMode == DataMode.Mobile) {
            if (FeatureFlags.getEdition().isActive()) {
                titleView.setText(ResourceIds.savingsMobileTitleEdition);
            } else {
                titleView.setText(ResourceIds.savingsMobileTitle);
            }
            messageView.setText(ResourceIds.savingsMobileMessage);
            return;
        }
        titleView.setText(ResourceIds.savingsWifiTitle);
        messageView.setText(ResourceIds.savingsWifiMessage);

    }

    private void onPrimaryClick(DataMode dataMode, View view) {
        Intent intent;
        if (ActivityUtils.getActivity(getContext()) instanceof ReportActivity) {
            // Code 24 for Wifi and 23 for every other mode, passed to getIntentForCode.
            int code = dataMode == DataMode.Wifi ? 24 : 23;
            intent = BoostNotificationManager.getIntentForCode(getContext(), code);
            ActivityUtils.startActivityWithEnterTransition(getContext(), intent);
        } else {
            // Outside ReportActivity, opens a savings report for this mode, tagged with this
            // card's id.
            ReportActivity.startWithResult(
                    getContext(),
                    ReportActivity.ResultType.Savings,
                    dataMode,
                    CardFactory.CardId.SavingsActivated
            );
        }
        Analytics.logEvent(AnalyticsEvent.CARD_SAVINGS_ACTIVATED_CLICKED);
    }

    private void setPrimaryClick(DataMode dataMode) {
        setPrimaryButtonOnClickListener(new SavingsActivatedClickListener(this, dataMode));
    }

    @Override
    public void setHost(Object owner) {

    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(ResourceIds2.savingsMobileIcon);
        setIconTint(ColorRes.iconTintMuted);
        messageView.setText(ResourceIds.savingsMobileMessage);
        titleView.setText(ResourceIds.savingsMobileTitle);
        // This listener is replaced by setDataMode, so the default applies only until a mode is
        // bound.
        setPrimaryButtonText(ResourceIds.actionButton, new SavingsCardClickListener());
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.SAVINGS_ACTIVATED_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_SAVINGS_ACTIVATED_DISPLAYED);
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

    /**
     * Texts, icon and listener are all set from the one mode, so the button always matches what
     * the card shows.
     */
    public void setDataMode(DataMode dataMode) {
        applyTexts(dataMode);
        applyIcon(dataMode);
        setPrimaryClick(dataMode);
    }
}
