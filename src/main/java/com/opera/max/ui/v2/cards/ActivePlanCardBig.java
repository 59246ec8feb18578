/*
 * Large variant of the active plan card that draws the current plan tier with fixed drawable icons
 * and shares the small card's dialog. Its registry priority, category and factory weight are all
 * delegated to ActivePlanCard's static rule and provider, so both variants are visible under
 * exactly the same conditions. Its exclusion list names the small card, so the two are not shown
 * together. Plan and payment listeners are added in onResume and removed in onPause, and removal
 * requests are posted only when the host is a CardListener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import res.Drawables;
import res.Strings;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.web.PlanManager;

import java.util.Arrays;
import java.util.List;

public final class ActivePlanCardBig
extends TextScalingCard
implements CardHost {
    public static CardRegistry.CardItem cardItem = new CardRegistry.CardRuleBase(ActivePlanCardBig.class){

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Delegating keeps the priority identical to the small card's; for example, a visible
            // freemium user gets 500.
            return ActivePlanCard.cardItem.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return ActivePlanCard.cardItem.getCategory();
        }
    };
    public static CardFactory.CardProvider cardProvider = new CardFactory.BaseCardProvider(ActivePlanCardBig.class){

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return ActivePlanCard.cardProvider.getWeight(context, reportParams);
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Mirrors the small card's exclusions, with ActivePlan in place of ActivePlanBig.
            return Arrays.asList(CardFactory.CardId.ActivePlan, CardFactory.CardId.UpgradeToDeluxe, CardFactory.CardId.UpgradeToDeluxeBig);
        }
    };
    private PlanManager.PlanTier displayedVipMode;
    private PlanManager.PlanTier vipModeOverride;
    private Object cardHost;
    private final PlanManager.PlanListener vipChangeListener = new ActivePlanCardBigCallback(this);
    private final PaymentsManager.PlanListener planListener = new ActivePlanCardBigPlanCallback(this);

    @Keep
    public ActivePlanCardBig(Context context) {
        super(context);
    }

    private void applyFreeNudge() {
        // Unlike the small card there is no placement check. Any freemium tier enables
        // hidePremiumActiveCard, which makes the shared visibility check false, and then schedules
        // removal.
        if (this.displayedVipMode != null && this.displayedVipMode.isFreemiumTier()) {
            SettingsFacade.getSettings().hidePremiumActiveCard.setValue(true);
            this.scheduleCardRemoval();
        }
    }

    private void showPlanDialog(View view) {
        // Reuses ActivePlanCard.showVipDialog, so tier filtering, buttons and layout match the
        // small card's dialog.
        ActivePlanCard.showVipDialog(this.getContext(), this.getCurrentVipMode(), new ActivePlanCardBigDeferredRunnable(this));
    }

    private void requestRemovalIfHost() {
        if (this.cardHost instanceof CardListener) {
            ((CardListener)this.cardHost).requestCardRemoval(this);
        }
    }

    private void updatePlanView() {
        PlanManager.PlanTier planTier = this.getCurrentVipMode();
        // Same rule as the small card: an unchanged tier returns early, but premium-plus is always
        // redrawn.
        if (this.displayedVipMode == planTier && !planTier.isPremiumPlusTier()) {
            return;
        }
        this.displayedVipMode = planTier;
        if (this.displayedVipMode == PlanManager.PlanTier.Freemium) {
            this.iconView.setImageResource(Drawables.freemiumIcon);
            this.titleView.setText(Strings.freemiumPlanTitle);
            this.messageView.setText(Strings.freemiumPlanMessage);
        } else if (this.displayedVipMode == PlanManager.PlanTier.Premium) {
            this.iconView.setImageResource(Drawables.premiumIcon);
            this.titleView.setText(Strings.premiumPlanTitle);
            this.messageView.setText(Strings.premiumPlanMessage);
        } else if (this.displayedVipMode == PlanManager.PlanTier.PremiumPlus) {
            Context context = this.getContext();
            PlanUtils.PlanItem planItem = PlanUtils.createSubscriptionItem(context);
            this.iconView.setImageResource(Drawables.premiumPlusIcon);
            // Unlike the small card, the formatted title is used whenever the item exists, without
            // checking whether its title is empty.
            if (planItem != null) {
                this.titleView.setText(context.getString(Strings.premiumPlusPlanTitleFormat, planItem.getTitle(context)));
            } else {
                this.titleView.setText(Strings.premiumPlusPlanTitle);
            }
            this.messageView.setText(Strings.premiumPlusPlanMessage);
        } else {
            // Tiers other than freemium, premium and premium-plus schedule removal of the card.
            this.scheduleCardRemoval();
        }
    }

    private PlanManager.PlanTier getCurrentVipMode() {
        return this.vipModeOverride != null ? this.vipModeOverride : PlanManager.getInstance().getCurrentPlan();
    }

    // Static entry points used by the card's listener and runnable classes.
    public static void showPlanDialogFor(ActivePlanCardBig big, View view) {
        big.showPlanDialog(view);
    }

    public static void requestRemovalIfHostFor(ActivePlanCardBig big) {
        big.requestRemovalIfHost();
    }

    public static void updatePlanViewFor(ActivePlanCardBig big) {
        big.updatePlanView();
    }

    public static void refreshPlanViewFor(ActivePlanCardBig big) {
        big.updatePlanView();
    }

    public static void applyFreeNudgeFor(ActivePlanCardBig big) {
        big.applyFreeNudge();
    }

    public void scheduleCardRemoval() {
        if (this.cardHost instanceof CardListener) {
            // Posted so the removal request runs from the view's queue rather than inside the
            // current update.
            this.post(new ActivePlanCardBigRunnable(this));
        }
    }

    @Override
    public void setHost(Object object) {
        // Any host is stored; requestRemovalIfHost and scheduleCardRemoval act only on a
        // CardListener.
        this.cardHost = object;
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.setPrimaryButtonText(Strings.managePlanButton, new ActivePlanCardBigClickListener(this));
        // The shown-tracking record and the analytics event fire on each initViews call.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.ACTIVE_PLAN_BIG_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_ACTIVE_PLAN_BIG_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        // Dropping the host turns later removal requests into no-ops.
        this.cardHost = null;
    }

    @Override
    public void onPause() {
        PaymentsManager.getInstance().removePlanListener(this.planListener);
        PlanManager.getInstance().removePlanListener(this.vipChangeListener);
    }

    @Override
    public void onResume() {
        PlanManager.getInstance().addPlanListener(this.vipChangeListener);
        PaymentsManager.getInstance().addPlanListener(this.planListener);
        // Listeners are registered first, then the view is drawn for the current tier.
        this.updatePlanView();
    }

}
