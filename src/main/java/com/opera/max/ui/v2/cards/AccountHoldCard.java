/*
 * Dashboard card shown while the subscription is on hold; the registry rule and the factory
 * provider both test isAccountOnHold to decide whether it appears. The card draws the current plan
 * info into the base card's icon, title, message and primary button, and caches the last bound
 * info so an identical update is skipped. A plan listener is added in onResume and removed in
 * onPause. Whenever the hold state is found to be gone, an AccountHoldRunnable is posted through
 * the view, but only while a CardListener host is attached, and onDestroy drops the host so later
 * posts stop.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import res.Colors;
import app.ui.StringUtils;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.VpnManager;
import com.opera.max.ui.dashboard.ReportActivity;

public class AccountHoldCard
        extends BaseCard
        implements CardHost {
    public static CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(AccountHoldCard.class){

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            if (AccountHoldCard.isAccountOnHold()) {
                // This priority is returned only while the hold check is true; -1 is returned
                // otherwise.
                return 2001;
            }
            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };
    public static CardFactory.CardProvider placementRule = new CardFactory.BaseCardProvider(AccountHoldCard.class){

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Weight is 0.5 while on hold and 0 otherwise, so the provider follows the same test
            // as the registry priority.
            return AccountHoldCard.isAccountOnHold() ? 0.5f : 0.0f;
        }
    };
    private CardListener cardHost;
    private VpnManager.ManageType savedLocationType;
    private VpnManager.PlanInfo lastLocation;
    /**
     * Created once per card so the same instance is added in onResume and removed in onPause.
     */
    private final VpnManager.PlanListener accountListener = new AccountHoldCallback(this);

    @Keep
    public AccountHoldCard(Context context) {
        super(context);
        this.bindAccountState();
    }

    private static void launchLink(VpnManager.PlanInfo planInfo, Context context, View view) {
        planInfo.openPlan(context);
    }

    private void requestRemoval() {
        CardListener cardListener = this.cardHost;
        if (cardListener != null) {
            cardListener.requestCardRemoval(this);
        }
    }

    private void scheduleRefresh() {
        if (this.cardHost != null) {
            // Nothing is posted without a host, so after onDestroy this is a no-op.
            this.post(new AccountHoldRunnable(this));
        }
    }

    private void bindAccountState() {
        // Plan info is built from savedLocationType when that is set, otherwise taken from the VPN
        // manager's current plan. A null result falls back to an Other-type info with no URL, so
        // the code below always has a non-null value.
        VpnManager.PlanInfo planInfo = this.savedLocationType != null ? new VpnManager.PlanInfo(null, this.savedLocationType, "https://www.vendor.example", PaymentsManager.PurchaseMode.Direct) : VpnManager.getInstance().getCurrentPlanInfo();
        if (planInfo == null) {
            planInfo = new VpnManager.PlanInfo(null, VpnManager.ManageType.Other, null, PaymentsManager.PurchaseMode.Direct);
        }
        // Skips all view work when the new info matches the last bound one; for example, a
        // listener callback with an unchanged plan leaves the views as they are.
        if (VpnManager.PlanInfo.samePlanInfo(planInfo, this.lastLocation)) {
            return;
        }
        this.lastLocation = planInfo;
        Context context = this.getContext();
        int colorRes = Colors.planIconColor;
        PlanUtils.setPlanIcon(this.iconView, planInfo.getIcon(), colorRes);
        this.titleView.setText(planInfo.getDescription(context));
        this.messageView.setText(planInfo.getActionText(context));
        String label = planInfo.getLabel(context);
        // A non-empty label shows the button (VISIBLE, 0) and wires it to open this planInfo. An
        // empty label hides it (GONE, 8) and clears its click listener.
        if (!StringUtils.isEmpty(label)) {
            this.primaryButton.setVisibility(0);
            this.primaryButton.setText(label);
            this.setPrimaryButtonOnClickListener(new AccountHoldClickListener(planInfo, context));
        } else {
            this.primaryButton.setVisibility(8);
            this.clearClickListener();
        }
    }

    // Static entry points used by the card's listener and runnable classes.
    public static void refreshStateFor(AccountHoldCard card) {
        card.refreshState();
    }

    public static void requestRemovalFor(AccountHoldCard card) {
        card.requestRemoval();
    }

    public static void launchLinkFor(VpnManager.PlanInfo planInfo, Context context, View view) {
        launchLink(planInfo, context, view);
    }

    public static boolean isAccountOnHold() {
        // All three must hold: deluxe is enabled, the subscription is on hold, and the current plan
        // info is non-null.
        return PlanUtils.isDeluxeEnabled() && VpnManager.getInstance().isSubscriptionOnHold() && VpnManager.getInstance().getCurrentPlanInfo() != null;
    }

    private void refreshState() {
        if (!AccountHoldCard.isAccountOnHold()) {
            this.scheduleRefresh();
        } else {
            this.bindAccountState();
        }
    }

    @Override
    public void setHost(Object object) {
        // Only a CardListener is kept; any other object leaves the current host unchanged.
        if (object instanceof CardListener) {
            this.cardHost = (CardListener)object;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.applyPrimaryButtonStyle();
    }

    @Override
    public void onDestroy() {
        this.cardHost = null;
    }

    @Override
    public void onPause() {
        VpnManager.getInstance().removePlanListener(this.accountListener);
    }

    @Override
    public void onResume() {
        VpnManager.getInstance().addPlanListener(this.accountListener);
        if (!AccountHoldCard.isAccountOnHold()) {
            this.scheduleRefresh();
        } else {
            this.bindAccountState();
        }
    }

}
