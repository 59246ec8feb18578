/*
 * Small card version of the lockscreen prompt, with a crown icon on a yellow background. Its
 * factory uses the same scoring rule as the big card and names the big card as exclusive. The
 * Enable button either opens the VIP lounge or, after setSendToVIPLounge(false), turns the
 * lockscreen on directly, and either way the click is tracked. Self-removal follows the same
 * attach, listen and remove sequence, with the listener held only between attach and detach or
 * destroy.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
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

public class EnableLockscreenCard extends CardView implements CardLifecycle {

    public static CardDefinition.CardFactory FACTORY = new CardDefinition.CardFactoryBase(EnableLockscreenCard.class) {
        @Override
        public float getPriority(Context context, ResultActivity.ResultState state) {
            // Scores 0.5 or 0. For example, a boost-eligible card with only a Wi-Fi result,
            // lockscreen off and enableable, gets 0.5, while the same state with the lockscreen
            // already on gets 0.
            return (UiUtils.isBoostEligible() && (state.hasMobileResult() || state.hasWifiResult()) || state.hasSavingsResult() || state.hasPrivacyResult()) && !LockscreenManager.getInstance().isEnabled() && UiUtils.canEnableLockscreen(context) ? 0.5F : 0.0F;
        }

        @Override
        public List<CardDefinition.CardKind> getExclusiveCards(ResultActivity.ResultState state) {
            return Arrays.asList(CardDefinition.CardKind.EnableLockscreenBig);
        }
    };

    private Object host;
    /**
     * Defaults to true, so the button opens the VIP lounge unless a caller turns this off.
     */
    private boolean sendToVipLounge = true;

    @Keep
    public EnableLockscreenCard(Context context) {
        super(context);
    }

    public EnableLockscreenCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnableLockscreenCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The annotation silences lint's API-level check for this four-argument constructor.
     */
    @SuppressLint("NewApi")
    public EnableLockscreenCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSendToVIPLounge(boolean sendToVipLounge) {
        this.sendToVipLounge = sendToVipLounge;
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        imageView.setImageResource(R.drawable.ic_crown_white_48x48);
        imageView.setBackgroundResource(R.drawable.v2_card_start_yellow);
        titleView.setText(R.string.v2_vip_opt_in_card_title);
        messageView.setText(R.string.v2_vip_opt_in_card_message);

        buttonLabel.setText(R.string.v2_enable);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so a change made after binding still applies.
                if (sendToVipLounge) {
                    VIPLoungeActivity.startWithSuccess(getContext());
                } else {
                    LockscreenManager.getInstance().setEnabled(true);
                }
                Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_ENABLE_VIP_CLICKED);
            }
        });

        // Every bind records the card in AnalyticsTracker and also sends a displayed event.
        AnalyticsTracker.getInstance().record(AnalyticsTracker.Card.ENABLE_LOCKSCREEN_CARD);

        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_ENABLE_VIP_DISPLAYED);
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
     * current callback onto the view's message queue.
     */
    private void removeSelf() {
        if (host instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(EnableLockscreenCard.this);
                }
            });
        }
    }

    @Override
    public void onDetached() {
        // Both detach and destroy unregister the listener, and onAttached registers it again if
        // the card comes back while the lockscreen is still off.
        LockscreenManager.getInstance().removeListener(lockscreenListener);
    }

    @Override
    public void onDestroy() {
        LockscreenManager.getInstance().removeListener(lockscreenListener);
    }

    /**
     * Only the change to enabled matters here; turning the lockscreen off leaves the card in
     * place.
     */
    LockscreenManager.LockscreenListener lockscreenListener = new LockscreenManager.LockscreenListener() {
        @Override
        public void onLockscreenChanged() {
            if (LockscreenManager.getInstance().isEnabled()) {
                removeSelf();
            }
        }
    };
}
