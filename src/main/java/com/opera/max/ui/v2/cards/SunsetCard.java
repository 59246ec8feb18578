/*
 * Small sunset card. The constructor sets its title and action button. The message comes from
 * SunsetCardBig.buildDetailText on every resume and on each plan change, which is posted to the
 * view queue. It is offered only while no plan is active, and in reports it lists the big sunset
 * card as excluded. A click shows the popup when the context resolves to a FragmentActivity, then
 * closes the card.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.PlanManager;

import java.util.Collections;
import java.util.List;

import app.ui.ActivityUtils;
import ui.sunset.SunsetPopupFragment;

/**
 * Small sunset card: the end date of the service and a button that opens the sunset popup. After
 * the popup the card asks to be closed: through the close listener of a screen that holds it
 * outside the card lists, else through its host.
 */
public final class SunsetCard extends TextScalingCard implements CardHost {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(SunsetCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // The big card takes over while a plan is active.
            return !SubscriptionTextUtils.isPlanActive() ? 500 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Sunset;
        }
    };

    public static CardFactory.CardProvider sunsetProvider = new CardFactory.BaseCardProvider(SunsetCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return !SubscriptionTextUtils.isPlanActive() ? 0.5f : 0;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Names the big sunset card as excluded from the same report.
            return Collections.singletonList(CardFactory.CardId.SunsetBig);
        }
    };

    private final PlanManager.PlanListener planListener = new SunsetCallback(this);
    /**
     * Set only when the host is a CardListener, and cleared in onDestroy.
     */
    private CardListener removalHandler;
    /**
     * Takes precedence over removalHandler when both are set.
     */
    private View.OnClickListener closeListener;

    @Keep
    public SunsetCard(Context context) {
        super(context);
        titleView.setText(SunsetCardBig.buildTitleText(context));
        // Lets links in the detail text respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        setEnabledPrimaryButton(R.string.v2_sunset_card_action, new SunsetClickListener(this));
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

    public static void handleClick(SunsetCard card, View view) {
        Activity activity = ActivityUtils.getActivity(view.getContext());
        // The popup needs a FragmentActivity; with any other context it is skipped, but the card
        // still closes.
        if (activity instanceof FragmentActivity) {
            SunsetPopupFragment.show((FragmentActivity) activity);
        }
        // A closable card goes away once the user has looked at the popup.
        if (card.closeListener != null) {
            // The card itself is passed as the clicked view.
            card.closeListener.onClick(card);
        } else if (card.removalHandler != null) {
            card.removalHandler.requestCardRemoval(card);
        }
    }

    public static void handlePlanChanged(SunsetCard card) {
        // Posted to the view's queue rather than refreshed inside the plan callback.
        card.post(new SunsetRunnable(card));
    }

    public static void refreshCard(SunsetCard card) {
        // Rebuilt on every call, so the text follows the current plan state.
        card.messageView.setText(SunsetCardBig.buildDetailText(card.getContext(), false));
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            removalHandler = (CardListener) host;
        }
    }

    @Override
    public void onResume() {
        PlanManager.getInstance().addPlanListener(planListener);
        // Refreshes on resume, since plan changes are not heard while paused.
        refreshCard(this);
    }

    @Override
    public void onPause() {
        PlanManager.getInstance().removePlanListener(planListener);
    }

    @Override
    public void onDestroy() {
        // After this, a click can close the card only through closeListener, if one is set.
        removalHandler = null;
    }
}
