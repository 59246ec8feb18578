/*
 * Prompts the user to sign in to the account. shouldShow is the single test behind both the home
 * priority and the report weight: the account client is available and the VPN manager reports no
 * login. While resumed, the card listens for plan changes and posts each one to its view queue.
 * handleDelayedRun, which also runs on resume, asks the host to remove the card once shouldShow
 * turns false.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.samsungaccount.SamsungAccountClient;
import com.opera.max.ui.dashboard.ReportActivity;

import app.seldevo.VpnManager;

/**
 * Asks the user to sign in with the Samsung account, while the account service is there and no one
 * is signed in. The card removes itself once a sign-in shows up as a plan change.
 */
public class SignInSamsungCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(SignInSamsungCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Uses 500 rather than the 0 the savings cards return.
            return shouldShow() ? 500 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Premium;
        }
    };

    public static CardFactory.CardProvider signInSamsungProvider = new CardFactory.BaseCardProvider(SignInSamsungCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            return shouldShow() ? 0.5f : 0;
        }
    };

    private final VpnManager.PlanListener planListener = new SignInSamsungCallback(this);
    /**
     * Set only when the host is a CardListener; null otherwise and after onDestroy, and then no
     * removal is requested.
     */
    private CardListener cardHost;
    private Runnable clickListener;

    @Keep
    public SignInSamsungCard(Context context) {
        super(context);
    }

    public static boolean shouldShow() {
        return SamsungAccountClient.isAvailable() && !VpnManager.getInstance().isLoggedIn();
    }

    /**
     * A listener set through setClickListener replaces opening the account settings.
     */
    public static void handleClick(SignInSamsungCard card, View view) {
        if (card.clickListener != null) {
            card.clickListener.run();
        } else {
            SamsungAccountClient.openSettings(view.getContext());
        }
    }

    /**
     * Passing null restores the default of opening the account settings.
     */
    public void setClickListener(Runnable listener) {
        clickListener = listener;
    }

    public static void handlePlanChanged(SignInSamsungCard card) {
        // Posted rather than run in the callback, so the check and any removal run later from the
        // view's queue.
        card.post(new SignInSamsungRunnable(card));
    }

    public static void handleDelayedRun(SignInSamsungCard card) {
        // Without a host, the card stays even after sign-in.
        if (!shouldShow() && card.cardHost != null) {
            card.cardHost.requestCardRemoval(card);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_account);
        titleView.setText(R.string.v2_sign_in_samsung_title);
        messageView.setText(R.string.v2_sign_in_samsung_message);
        setEnabledPrimaryButton(R.string.v2_sign_in, new SignInSamsungClickListener(this));
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    @Override
    public void onResume() {
        VpnManager.getInstance().addPlanListener(planListener);
        // Checked on resume too, so a sign-in done while the card was paused removes it at once.
        handleDelayedRun(this);
    }

    @Override
    public void onPause() {
        VpnManager.getInstance().removePlanListener(planListener);
    }

    @Override
    public void onDestroy() {
        // Only the host is dropped; the plan listener was already removed in onPause.
        cardHost = null;
    }
}
