/*
 * Card that sends the user to a rewarded ad for more privacy time, and shows the remaining time
 * while resumed. onResume subscribes to the boost timer and starts updateExpiry. That method
 * writes the remaining time and reschedules itself at the interval the formatter suggests. onPause
 * unsubscribes and cancels the scheduled task, so the card doesn't update while paused.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ads.AdTypes;
import com.opera.max.ads.RVAdActivity;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardRegistry;
import com.opera.max.ui.v2.cards.CardScreen;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;

/**
 * Narrow card that offers more privacy time through a rewarded ad, and shows when the current
 * time runs out.
 */
public class PrivacyAddTimeNarrowCard extends BaseGraceCard implements CardHost {
    /**
     * Defaults to Other until setPlacement is called.
     */
    private CardScreen placement = CardScreen.Other;

    /**
     * Any timer change refreshes the text at once, without waiting for the scheduled update.
     */
    private final BaseTimer.TimerListener boostListener = timer -> updateExpiry();

    private final LooperTask expiryTimer = new LooperTask() {
        @Override
        protected void runTask() {
            updateExpiry();
        }
    };

    public PrivacyAddTimeNarrowCard(Context context) {
        super(context);
        initViews();
    }

    public PrivacyAddTimeNarrowCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Offered while privacy is on and its timer runs.
     */
    public static boolean shouldShow(CardRegistry.CardState state) {
        // All three flags must hold.
        return state.privacyAvailable && state.privacyOn && state.timerRunning;
    }

    public static void onAddTimeClick(PrivacyAddTimeNarrowCard card, View view) {
        RVAdActivity.launch(view.getContext(), AdTypes.AdType.AddPrivacyTime);
    }

    public void setPlacement(CardScreen placement) {
        this.placement = placement;
    }

    private void initViews() {
        // This card has no switch; a tap on the background is its action.
        toggle.setVisibility(GONE);
        titleView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ADD_PRIVACY_PROTECTION_TIME_HEADER));
        background.setOnClickListener(new PrivacyAddTimeClickListener(this));
        applyState(true);
    }

    /**
     * Reschedules itself at the interval given with the remaining time; without a remaining time
     * the status is left as it is.
     */
    private void updateExpiry() {
        TimeFormatter.FormattedTime expiryTime = BoostTimerManager.getInstance().getTimer()
                .formatRemaining(TimeFormatter.AppearanceSpec.NORMAL);
        // With no remaining time the status stays as it was and no update is scheduled.
        if (expiryTime != null) {
            statusView.setText(getResources().getString(
                    ResourceMapper.getSettingsStringId(PromoStringKey.v2_mn_pass_expires), expiryTime.text));
            // Each update schedules the next one at the interval paired with the current text.
            expiryTimer.schedule(expiryTime.updateInterval);
        }
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
        // updateExpiry starts the scheduled updates that onPause stops.
        BoostTimerManager.getInstance().getTimer().addListener(boostListener);
        updateExpiry();
    }

    @Override
    public void onPause() {
        BoostTimerManager.getInstance().getTimer().removeListener(boostListener);
        // Cancelling prevents the scheduled task from running after the card is paused.
        expiryTimer.cancel();
    }

    @Override
    public void onDestroy() {
    }
}
