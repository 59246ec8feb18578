/*
 * Card that shows how much privacy protection time is left, with a button that launches
 * RVAdActivity for the AddPrivacyTime ad type. While resumed, it listens to the boost timer and
 * rebuilds its message from the remaining time, rescheduling itself at the interval the formatter
 * returns. onPause detaches the listener and stops that refresh. Its registry rule never gives a
 * showing priority and places the card in a category that depends on the timer level.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ads.AdTypes;
import com.opera.max.ads.RVAdActivity;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;

import app.resources.ColorRes;
import res.Drawables;
import app.ui.StringUtils;

public class AddTimeCard extends BaseCard implements CardHost {
    /**
     * Priority is always -1. The category is AlwaysVisible while the timer level is MEDIUM or LOW,
     * and Privacy at any other level.
     */
    public static CardRegistry.CardItem addTimeRule = new CardRegistry.CardRuleBase(AddTimeCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return (BoostTimerManager.getInstance().getTimer().getLevel() == BaseTimer.TimerLevel.MEDIUM
                    || BoostTimerManager.getInstance().getTimer().getLevel() == BaseTimer.TimerLevel.LOW)
                    ? CardRegistry.CardCategory.AlwaysVisible
                    : CardRegistry.CardCategory.Privacy;
        }
    };
    /**
     * Timer listener, added in onResume and removed in onPause.
     */
    private final BaseTimer.TimerListener boostListener = new AddTimeCardBoostListener(this);
    private final LooperTask updateTask = new LooperTask() {
        @Override
        protected void runTask() {
            updateText();
        }
    };

    @Keep
    public AddTimeCard(Context context) {
        super(context);
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(Drawables.addTimeIcon);
        setIconTint(ColorRes.iconTint);
        titleView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ADD_PRIVACY_PROTECTION_TIME_HEADER));
        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceMapper.getSettingsStringId(PromoStringKey.v2_add_time), new AddTimeClickListener());

        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.ADD_TIME_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_ADD_TIME_DISPLAYED);
    }

    public static void onAddTimeClick(View view) {
        launchAdPlacement(view);
    }

    private static void launchAdPlacement(View view) {
        RVAdActivity.launch(view.getContext(), AdTypes.AdType.AddPrivacyTime);
    }

    /**
     * Fills the %s placeholder of the expiry string with the remaining time in the highlight
     * colour, then appends the add-more-time sentence. When formatRemaining returns null, a zero
     * duration is shown and no refresh is scheduled, so updates stop until onResume or a boost
     * change calls this again.
     */
    private void updateText() {
        SpannableStringBuilder text = new SpannableStringBuilder(getContext()
                .getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_YOUR_PRIVACY_PROTECTION_EXPIRES_IN_PS)));
        BaseTimer timer = BoostTimerManager.getInstance().getTimer();
        TimeFormatter.FormattedTime ft = timer.formatRemaining(TimeFormatter.AppearanceSpec.NORMAL);
        if (ft != null) {
            StringUtils.replacePlaceholder(text, "%s", ft.text, new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.highlight)));
            // Refresh the remaining time when it next changes.
            updateTask.schedule(ft.updateInterval);
        } else {
            StringUtils.replacePlaceholder(text, "%s", TimeFormatter.formatDuration(0L, TimeFormatter.AppearanceSpec.NORMAL), new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.highlight)));
        }
        text.append(" ").append(getContext()
                .getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_ADD_MORE_TIME_TO_STAY_PROTECTED)));
        messageView.setText(text);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        // Stops both sources of updates, so a paused card neither listens nor refreshes.
        BoostTimerManager.getInstance().getTimer().removeListener(boostListener);
        updateTask.cancel();
    }

    @Override
    public void onResume() {
        BoostTimerManager.getInstance().getTimer().addListener(boostListener);
        updateText();
    }

    /**
     * Rebuilds the given card's text from the current timer.
     */
    public static void onBoostChanged(AddTimeCard card, BaseTimer timer) {
        card.refreshExpiry(timer);
    }

    private void refreshExpiry(BaseTimer timer) {
        updateText();
    }
}
