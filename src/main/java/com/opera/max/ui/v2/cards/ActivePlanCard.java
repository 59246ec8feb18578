/*
 * Compact dashboard card that shows the user's current plan tier and opens a plan details dialog
 * from its manage button. The registry rule and the factory provider both take visibility from
 * isPlanCardVisible, and the provider excludes the big variant and the upgrade cards. On resume
 * the card registers with PlanManager and PaymentsManager and redraws through updatePlanView. A
 * tier it does not render, or the freemium nudge, leads to a posted removal request to a
 * CardListener host. The public static methods give the separate listener and runnable classes
 * access to the private steps.
 */
package com.opera.max.ui.v2.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import res.Colors;
import res.Dimens;
import res.Ids;
import res.Layouts;
import res.Strings;
import resources.Styles;
import app.ui.StringUtils;
import app.seldevo.ManageUrlOpener;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;
import com.opera.max.ui.grace.ChargeScreenSettingsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.BoostManager;
import com.opera.max.web.PlanManager;

import java.util.Arrays;
import java.util.List;

public class ActivePlanCard
        extends BaseCard
        implements CardHost {
    public static CardRegistry.CardItem cardItem = new CardRegistry.CardRuleBase(ActivePlanCard.class){

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            if (ActivePlanCard.isPlanCardVisible()) {
                // Priority is 0 for premium-or-above and 500 for the other visible tiers; for
                // example, a freemium user whose card is not hidden gets 500. -1 is returned when
                // the card is not visible.
                return PlanManager.getInstance().isPremiumOrAbove() ? 0 : 500;
            }
            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Premium;
        }
    };
    public static CardFactory.CardProvider cardProvider = new CardFactory.BaseCardProvider(ActivePlanCard.class){

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return ActivePlanCard.isPlanCardVisible() ? 0.5f : 0.0f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Arrays.asList(CardFactory.CardId.ActivePlanBig, CardFactory.CardId.UpgradeToDeluxe, CardFactory.CardId.UpgradeToDeluxeBig);
        }
    };
    private PlanManager.PlanTier displayedVipMode;
    private PlanManager.PlanTier vipModeOverride;
    /**
     * Stored as a plain Object; each removal path checks for CardListener before using it.
     */
    private Object cardHost;
    /**
     * Set through setPlacement; applyFreeNudge reads it to skip the WiFi fragment.
     */
    private CardScreen placement;
    private final PlanManager.PlanListener vipChangeListener = new ActivePlanCallback(this);
    private final PaymentsManager.PlanListener planListener = new ActivePlanMonitorCallback(this);

    /**
     * Example: with no boost, a freemium tier and hidePremiumActiveCard false, this returns true.
     * Once the setting is true the same user gets false, while a premium user stays true.
     */
    private static boolean isPlanCardVisible() {
        // Never visible during a boost. Otherwise freemium users see it until hidePremiumActiveCard is
        // enabled, premium-or-above users always see it, and tiers matching neither check never
        // do.
        return !BoostManager.isBoostActive() && (PlanManager.getInstance().isFreemium() && !SettingsFacade.getSettings().hidePremiumActiveCard.getValue() || PlanManager.getInstance().isPremiumOrAbove());
    }

    @Keep
    public ActivePlanCard(Context context) {
        super(context);
    }

    // Static entry points used by the card's listener and runnable classes.
    public static void onPlanClickedFor(ActivePlanCard card, View view) {
        card.onPlanClicked(view);
    }

    public static void openUrlAndDismissFor(Context context, String url, PaymentsManager.PaymentProduct product, DialogInterface dialog, int which) {
        openUrlAndDismiss(context, url, product, dialog, which);
    }

    public static void applyFreeNudgeFor(ActivePlanCard card) {
        card.applyFreeNudge();
    }

    /**
     * Enabling hidePremiumActiveCard makes the visibility check false for freemium, after which the card
     * schedules its own removal. It is skipped on the WiFi fragment and for non-freemium tiers.
     */
    private void applyFreeNudge() {
        boolean bl = this.placement == CardScreen.WiFiFragment;
        if (this.displayedVipMode != null && this.displayedVipMode.isFreemiumTier() && !bl) {
            SettingsFacade.getSettings().hidePremiumActiveCard.setValue(true);
            this.scheduleCardRemoval();
        }
    }

    private void onPlanClicked(View view) {
        // The dialog receives the effective tier and a refresh runnable bound to this card, which
        // is handed to the dialog's OK button listener.
        ActivePlanCard.showVipDialog(this.getContext(), this.getCurrentVipMode(), new ActivePlanRefreshRunnable(this));
    }

    private void requestRemovalIfHost() {
        if (this.cardHost instanceof CardListener) {
            ((CardListener)this.cardHost).requestCardRemoval(this);
        }
    }

    private void scheduleCardRemoval() {
        if (this.cardHost instanceof CardListener) {
            // Posting puts the removal request on the view's message queue instead of running it
            // inside the current update or click. Nothing is posted without a CardListener host.
            this.post(new ActivePlanRunnable(this));
        }
    }

    public static void showVipDialog(Context context, PlanManager.PlanTier planTier, Runnable runnable) {
        // Shows nothing for a tier that is none of basic, freemium or premium-or-above.
        if (!planTier.isBasicTier() && !planTier.isFreemiumTier() && !planTier.isPremiumOrAboveTier()) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(Layouts.vipDialogLayout, null, false);
        // Plan item by tier: premium-plus uses the subscription item, premium uses the deluxe
        // item, freemium uses PlanUtils.premiumPlan and any other tier uses PlanUtils.basicPlan.
        PlanUtils.PlanItem planItem = planTier.isPremiumPlusTier() ? PlanUtils.createSubscriptionItem(context) : (planTier.isPremiumTier() ? PlanUtils.createDeluxeItem(context) : (planTier.isFreemiumTier() ? PlanUtils.premiumPlan : PlanUtils.basicPlan));
        // A missing subscription item aborts the dialog for premium-plus; the other branches use
        // their item without a null check.
        if (planTier.isPremiumPlusTier() && planItem == null) {
            return;
        }
        AppCompatImageView appCompatImageView = view.findViewById(Ids.dialogIcon);
        int colorRes = Colors.iconColor;
        // Premium-plus icons go through PlanUtils.setPlanIcon with the icon colour; other tiers
        // set the drawable directly.
        if (planTier.isPremiumPlusTier()) {
            PlanUtils.setPlanIcon(appCompatImageView, planItem.getIcon(context, colorRes), colorRes);
        } else {
            appCompatImageView.setImageDrawable(planItem.getIcon(context, colorRes));
        }
        ((TextView)view.findViewById(Ids.dialogTitle)).setText(planItem.getTitle(context));
        ((TextView)view.findViewById(Ids.dialogSubtitle)).setText(planItem.getDescription(context));
        // The linked indicator is VISIBLE (0) only for non-Android VPN plan types and GONE (8)
        // otherwise.
        view.findViewById(Ids.linkedIndicator).setVisibility(planItem.getType().isNonAndroidVpn() ? 0 : 8);
        LinearLayout linearLayout = view.findViewById(Ids.featureList);
        LayoutInflater layoutInflater2 = LayoutInflater.from(context);
        // Each feature string becomes one inflated row. Inflating with attachToRoot false and then
        // calling addView attaches each row exactly once, so three features give three rows.
        for (String feature : (List<String>) planItem.getFeatures(context)) {
            View view2 = layoutInflater2.inflate(Layouts.featureItemLayout, linearLayout, false);
            TextView textView = view2.findViewById(Ids.featureText);
            textView.setText(feature);
            linearLayout.addView(view2);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, Styles.dialogTheme);
        builder.setView(view);
        // A manage product exists only for premium-plus (manage subscription) and premium (plan
        // token details); every other tier gets null and no manage button.
        PaymentsManager.PaymentProduct paymentProduct = planTier.isPremiumPlusTier() ? PlanUtils.getManageSubscriptionProduct() : (planTier.isPremiumTier() ? PlanUtils.getPlanTokenDetails() : null);
        if (paymentProduct != null) {
            String url = paymentProduct.getUrl();
            // The manage button is added only when both the product and its URL are non-null.
            if (url != null) {
                builder.setNegativeButton(Strings.managePlanButton, new ActivePlanDialogClickListener(context, url, paymentProduct));
            }
        }
        builder.setPositiveButton(Strings.okButton, new ActivePlanRunnableDialogListener(runnable));
        // For freemium the negative button opens the charge screen settings; the lambda's dialog
        // and button index are passed along but not used by the launch.
        if (planTier.isFreemiumTier()) {
            builder.setNegativeButton(Strings.chargeScreenSettingsButton, (dialog, which) -> openChargeSettingsFor(context, dialog, which));
        }
        builder.create().show();
    }

    private static void openChargeSettings(Context context, DialogInterface dialog, int which) {
        ChargeScreenSettingsActivity.launch(context);
    }

    private static void openUrlAndDismiss(Context context, String url, PaymentsManager.PaymentProduct product, DialogInterface dialog, int which) {
        // The dialog is dismissed before the URL is opened. The product must be non-null because
        // its purchase mode is read.
        dialog.dismiss();
        ManageUrlOpener.openManageUrl(context, url, product.getMode());
    }

    private static void dismissAndRun(Runnable runnable, DialogInterface dialog, int which) {
        dialog.dismiss();
        // A null runnable is allowed; the dialog is still dismissed.
        if (runnable != null) {
            runnable.run();
        }
    }

    private void updatePlanView() {
        PlanManager.PlanTier planTier = this.getCurrentVipMode();
        // Redraws only when the tier has changed, except premium-plus, which is redrawn on every
        // call so the subscription item's current title and icon are shown. For example, repeated
        // calls while premium return immediately.
        if (this.displayedVipMode == planTier && !planTier.isPremiumPlusTier()) {
            return;
        }
        this.displayedVipMode = planTier;
        Context context = this.getContext();
        int colorRes = Colors.iconColor;
        if (this.displayedVipMode == PlanManager.PlanTier.Freemium) {
            // Freemium and premium use a tinted drawable resolved from the tier's label resource
            // at the standard icon size.
            this.iconView.setImageDrawable(DrawableHelper.getTintedDrawable(context, PurchaseDialogs.planLabelRes(this.displayedVipMode), Dimens.iconSize, colorRes));
            this.titleView.setText(Strings.freemiumPlanTitle);
            this.messageView.setText(Strings.freemiumPlanMessage);
        } else if (this.displayedVipMode == PlanManager.PlanTier.Premium) {
            this.iconView.setImageDrawable(DrawableHelper.getTintedDrawable(context, PurchaseDialogs.planLabelRes(this.displayedVipMode), Dimens.iconSize, colorRes));
            this.titleView.setText(Strings.premiumPlanTitle);
            this.messageView.setText(Strings.premiumPlanMessage);
        } else if (this.displayedVipMode == PlanManager.PlanTier.PremiumPlus) {
            PlanUtils.PlanItem planItem = PlanUtils.createSubscriptionItem(context);
            Drawable drawable = null;
            if (planItem != null) {
                drawable = planItem.getIcon(context, colorRes);
            }
            String title = null;
            if (planItem != null) {
                title = planItem.getTitle(context);
            }
            PlanUtils.setPlanIcon(this.iconView, drawable, colorRes);
            // The title includes the subscription item's title when that is non-empty; otherwise
            // the generic premium-plus title is used. A null item gives a null title and so takes
            // the generic path.
            if (!StringUtils.isEmpty(title)) {
                this.titleView.setText(context.getString(Strings.premiumPlusPlanTitleFormat, title));
            } else {
                this.titleView.setText(Strings.premiumPlusPlanTitle);
            }
            this.messageView.setText(Strings.premiumPlusPlanMessage);
        } else {
            // Any other tier, for example basic, is not drawn; the card asks its host to remove it
            // instead.
            this.scheduleCardRemoval();
        }
    }

    private PlanManager.PlanTier getCurrentVipMode() {
        // vipModeOverride, when non-null, takes precedence over the plan manager's current plan.
        return this.vipModeOverride != null ? this.vipModeOverride : PlanManager.getInstance().getCurrentPlan();
    }

    public static void requestRemovalIfHostFor(ActivePlanCard card) {
        card.requestRemovalIfHost();
    }

    public static void updatePlanViewFor(ActivePlanCard card) {
        card.updatePlanView();
    }

    public static void openChargeSettingsFor(Context context, DialogInterface dialog, int which) {
        openChargeSettings(context, dialog, which);
    }

    public static void refreshPlanViewFor(ActivePlanCard card) {
        card.updatePlanView();
    }

    public static void dismissAndRunFor(Runnable runnable, DialogInterface dialog, int which) {
        dismissAndRun(runnable, dialog, which);
    }

    @Override
    public void setHost(Object object) {
        // Any object is stored; removal works only when it is a CardListener.
        this.cardHost = object;
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.setPrimaryButtonText(Strings.managePlanButton, new ActivePlanClickListener(this));
        // The shown-tracking record and the analytics event fire on each initViews call.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.ACTIVE_PLAN_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_ACTIVE_PLAN_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        this.cardHost = null;
    }

    @Override
    public void onPause() {
        PaymentsManager.getInstance().removePlanListener(this.planListener);
        PlanManager.getInstance().removePlanListener(this.vipChangeListener);
    }

    @Override
    public void onResume() {
        // Both listeners are registered before the first redraw, and onPause removes both.
        PlanManager.getInstance().addPlanListener(this.vipChangeListener);
        PaymentsManager.getInstance().addPlanListener(this.planListener);
        this.updatePlanView();
    }

    public void setPlacement(CardScreen cardScreen) {
        this.placement = cardScreen;
    }

}
