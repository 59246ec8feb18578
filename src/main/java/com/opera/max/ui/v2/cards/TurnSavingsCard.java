/*
 * Card that prompts the user to turn savings on, with icon, text and button action chosen by data
 * mode through setDataMode. initViews sets defaults for mobile data, and the registry descriptor's
 * bind replaces them with the state's mode. The CardHost lifecycle methods are empty because the
 * card holds no query or other resources.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.global.R;

public class TurnSavingsCard extends BaseCard implements CardHost {

    @Keep
    public TurnSavingsCard(Context context) {
        super(context);
    }

    public TurnSavingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only Mobile gets the cellular icon; Wifi and Both get the wifi icon.
     */
    private void updateImage(DataMode dataMode) {
        if (dataMode == DataMode.Mobile) {
            iconView.setImageResource(R.drawable.dashboard_icon_cellular_savings);
        } else {
            iconView.setImageResource(R.drawable.dashboard_icon_wifi_savings);
        }
    }

    /**
     * The checks run in order: a mode without mobile data wins first, then the basic edition, and
     * the plain mobile text is the fallback.
     */
    private void updateText(DataMode dataMode) {
        if (!dataMode.includesMobile()) {
            messageView.setText(R.string.v2_turn_savings_card_no_mobile_data_text);
        } else if (FeatureFlags.getEdition().isBasic()) {
            messageView.setText(R.string.v2_turn_savings_card_basic_text);
        } else {
            messageView.setText(R.string.v2_turn_savings_card_plain_mobile_text);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleView.setText(R.string.v2_turn_savings_card_header);
        // These defaults match a Mobile mode in a non-basic edition until setDataMode overrides
        // them.
        messageView.setText(R.string.v2_turn_savings_card_plain_mobile_text);
        iconView.setImageResource(R.drawable.dashboard_icon_cellular_savings);
        setIconTint(R.color.card_primary_color);

        applyPrimaryButtonStyle();
        // The generic turn-on listener set here is replaced by a mode-specific one once
        // setDataMode runs.
        setPrimaryButtonText(R.string.v2_turn_savings_card_button, new TurnSavingsClickListener());

        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.TURN_SAVINGS_CARD);
        Analytics.sendEvent(AnalyticsEvent.CARD_TURN_SAVINGS_DISPLAYED);
    }

    private static void turnOnSavings(View view) {
        // Opens the general turn-on-savings screen, whatever the data mode.
        Intent intent = BoostNotificationManager.getTurnOnSavingsIntent(view.getContext());
        ActivityUtils.startActivityWithEnterTransition(view.getContext(), intent);

        Analytics.sendEvent(AnalyticsEvent.CARD_TURN_SAVINGS_TURN_ON_CLICKED);
    }

    public static void onTurnOnClick(View view) {
        turnOnSavings(view);
    }

    public static void onDataModeTurnOnClick(TurnSavingsCard card, DataMode dataMode, View view) {
        card.launchTurnOn(dataMode, view);
    }


    public static CardRegistry.CardItem savingsCardType = new CardRegistry.CardRuleBase(TurnSavingsCard.class) {
        @Override
        public void bind(View view, CardRegistry.CardState state) {
            TurnSavingsCard turnSavingsCard = (TurnSavingsCard) view;
            turnSavingsCard.setDataMode(state.dataMode);
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext context2) {
            // Returns 500 only when savings are unavailable and either the mode is unsupported, or
            // the build is not OEM and traffic policy disallows it. All other cases return -1.
            if (!state.savingsAvailable && (!state.dataMode.isSupported() ||
                    (!FeatureFlags.getInstance().isOemBuild() && !TrafficPolicy.isAllowed()))) {
                return 500;
            }
            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }
    };

    private void launchTurnOn(DataMode dataMode, View view) {
        // Only Wifi opens wifi savings; Mobile and Both both open mobile savings.
        Intent intent = dataMode == DataMode.Wifi ?
                BoostNotificationManager.getWifiSavingsIntent(getContext()) : BoostNotificationManager.getMobileSavingsIntent(getContext());
        ActivityUtils.startActivityWithEnterTransition(getContext(), intent);

        Analytics.sendEvent(AnalyticsEvent.CARD_TURN_SAVINGS_TURN_ON_CLICKED);
    }

    private void setPrimaryButton(DataMode dataMode) {
        // Replaces the button's listener so that a click carries this card and the chosen mode.
        setPrimaryButtonOnClickListener(new TurnSavingsTimelineClickListener(this, dataMode));
    }

    public void setDataMode(DataMode dataMode) {
        updateText(dataMode);
        updateImage(dataMode);
        setPrimaryButton(dataMode);
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
