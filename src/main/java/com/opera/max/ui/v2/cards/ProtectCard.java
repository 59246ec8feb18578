/*
 * Prompt card, shown while privacy is available but turned off, whose primary button launches the
 * intent from BoostNotificationManager.getActionIntent20. initViews fills in the text and icon,
 * styles the button, and records a shown event and an analytics event each time it runs. Its
 * dashboard rule gives it priority 0 only when boosting isn't restricted, privacy is available but
 * off, and the Uds flag is off. Its report ranker weighs it 0.25 on savings reports that show
 * cards and have no boost stats, and excludes the privacy stats and request count cards.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;

import app.ui.ActivityUtils;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import java.util.Arrays;
import java.util.List;

public class ProtectCard extends BaseCard implements CardHost {

    @Keep
    public ProtectCard(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object hostObject) {
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(R.string.v2_card_protect_card_title);
        messageView.setText(R.string.v2_card_protect_card_message);
        iconView.setImageResource(R.drawable.v2_ic_protect);
        setIconTint(R.color.v2_color_protect_indicator);

        applyPrimaryButtonStyle();
        setPrimaryButtonText(R.string.v2_card_action_start_saving, new ProtectClickListener());
        // Runs on every initViews call, so each view set-up counts as one display.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.PROTECT_CARD);
        Analytics.sendEvent(AnalyticsEvent.CARD_PROTECT_DISPLAYED);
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
     * Launches the intent with an enter transition, then records the click event.
     */
    private static void openProtectDetails(View v) {
        Intent intent = BoostNotificationManager.getActionIntent20(v.getContext());
        ActivityUtils.startActivityWithEnterTransition(v.getContext(), intent);
        Analytics.sendEvent(AnalyticsEvent.CARD_PROTECT_PROTECT_DATA_CLICKED);
    }

    public static CardRegistry.CardItem protectCardType =
        new CardRegistry.CardRuleBase(ProtectCard.class) {

            @Override
            public int getPriority(Context ctx, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
                // Hidden whenever the Uds flag is on, as well as when privacy is already on or
                // unavailable.
                boolean show = !BoostManager.isRestricted() && state.privacyAvailable && !state.privacyOn
                                && !FeatureFlags.getInstance().isUdsEnabled();
                return show ? 0 : -1;
            }

            @Override
            public CardRegistry.CardCategory getCategory() {
                return CardRegistry.CardCategory.Privacy;
            }
        };

    public static CardFactory.CardProvider protectRanker = new CardFactory.BaseCardProvider(ProtectCard.class) {

        @Override
        public List getExcludedCards(ReportActivity.ReportParams params) {
            return Arrays.asList(CardFactory.CardId.PrivacyStats, CardFactory.CardId.PrivacyRequestCount);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            float weight = 0.0f;
            // Needs every condition at once; for example, a savings report that already has boost
            // stats gives weight 0.
            if (!BoostManager.isRestricted() && params.showsCards && params.isSavings()
                                  && !params.hasBoostStats && !FeatureFlags.getInstance().isUdsEnabled()) {
                weight = 0.25f;
            }
            return weight;
        }
    };

    /**
     * Public hook through which the click listener class reaches the private open method.
     */
    public static void onProtectClicked(View view) {
        openProtectDetails(view);
    }
}
