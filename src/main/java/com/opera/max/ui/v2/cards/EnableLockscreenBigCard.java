/*
 * Large card offering to turn on the lockscreen, with an Enable button that opens the VIP lounge.
 * Its factory scores it 0.5 only when the results qualify, the lockscreen is off and it can be
 * enabled. The factory also names the small EnableLockscreen card as exclusive with it. Once
 * attached, the card listens to LockscreenManager and asks its host to remove it as soon as the
 * lockscreen becomes enabled. The listener is dropped on detach or destroy.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VIPLoungeActivity;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.util.Analytics;
import com.opera.max.web.LockscreenManager;

import java.util.Arrays;
import java.util.List;

public class EnableLockscreenBigCard extends SimpleCardView implements CardLifecycle {

    public static CardDefinition.CardFactory FACTORY = new CardDefinition.CardFactoryBase(EnableLockscreenBigCard.class) {
        @Override
        public float getPriority(Context context, ResultActivity.ResultState state) {
            // Because && binds tighter than ||, boost eligibility only gates the mobile/Wi-Fi
            // branch. For example, a card that is not boost eligible but has a savings result,
            // with lockscreen off and enableable, still scores 0.5.
            return (UiUtils.isBoostEligible() && (state.hasMobileResult() || state.hasWifiResult()) || state.hasSavingsResult() || state.hasPrivacyResult()) && !LockscreenManager.getInstance().isEnabled() && UiUtils.canEnableLockscreen(context) ? 0.5F : 0.0F;
        }

        @Override
        public List<CardDefinition.CardKind> getExclusiveCards(ResultActivity.ResultState state) {
            return Arrays.asList(CardDefinition.CardKind.EnableLockscreen);
        }
    };

    /**
     * Set through setHost. Any object is accepted, but only a CardHost lets the card remove
     * itself.
     */
    private Object host;

    @Keep
    public EnableLockscreenBigCard(Context context) {
        super(context);
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        imageView.setImageResource(R.drawable.bg_vip_card);
        titleView.setText(R.string.v2_vip_opt_in_card_title);
        messageView.setText(R.string.v2_vip_opt_in_card_message);

        buttonLabel.setText(R.string.v2_enable);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_ENABLE_VIP_BIG_CLICKED);
                VIPLoungeActivity.startWithSuccess(getContext());
            }
        });

        // Every bind records the card in AnalyticsTracker and also sends a displayed event.
        AnalyticsTracker.getInstance().record(AnalyticsTracker.Card.ENABLE_LOCKSCREEN_BIG_CARD);

        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_ENABLE_VIP_BIG_DISPLAYED);
    }

    @Override
    public void setHost(Object host) {
        this.host = host;
    }

    @Override
    public void onAttached() {
        // If the lockscreen is already on at attach, the card is removed at once and no listener
        // is registered.
        if (LockscreenManager.getInstance().isEnabled()) {
            removeSelf();
        } else {
            LockscreenManager.getInstance().addListener(lockscreenListener);
        }
    }

    /**
     * A host that is not a CardHost is ignored. Posting moves the removal request out of the
     * current attach or listener callback onto the view's message queue.
     */
    private void removeSelf() {
        if (host instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(EnableLockscreenBigCard.this);
                }
            });
        }
    }

    @Override
    public void onDetached() {
        LockscreenManager.getInstance().removeListener(lockscreenListener);
    }

    @Override
    public void onDestroy() {
        LockscreenManager.getInstance().removeListener(lockscreenListener);
    }

    LockscreenManager.LockscreenListener lockscreenListener = new LockscreenManager.LockscreenListener() {
        @Override
        public void onLockscreenChanged() {
            if (LockscreenManager.getInstance().isEnabled()) {
                removeSelf();
            }
        }
    };
}
