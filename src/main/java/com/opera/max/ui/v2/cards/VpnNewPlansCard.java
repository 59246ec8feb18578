/*
 * A card announcing new VPN plans, built on BaseCard's icon, title, message and primary button.
 * The static rules show it only while isNewPlanAvailable holds, at priority 2001 or weight 0.5,
 * and tag the source screen for click analytics. updateContent reads all products from PlanUtils
 * and redraws only when the list differs from the last one shown. A single plan gets its own icon
 * and a message naming it, and several plans get a badge and generic text. While resumed, it
 * listens to PaymentsManager and VpnManager; onRefreshRequested and onStateChanged both lead to
 * refreshIfNeeded.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackedAction;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.StringRes;
import app.ui.StringUtils;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.PlanUtils.ProductPlan;
import app.seldevo.VpnManager;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity.ReportParams;
import com.opera.max.ui.v2.cards.CardRegistry.CardCategory;
import com.opera.max.ui.v2.cards.CardRegistry.CardContext;
import com.opera.max.ui.v2.cards.CardRegistry.CardItem;
import com.opera.max.ui.v2.cards.CardRegistry.CardRuleBase;
import com.opera.max.ui.v2.cards.CardRegistry.CardState;
import com.opera.max.ui.v2.cards.CardFactory.BaseCardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.util.DrawableHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shown when new VPN plans are available
 */
public class VpnNewPlansCard
        extends BaseCard
        implements CardHost {

    public static CardItem visibilityRule = new CardRuleBase(VpnNewPlansCard.class) {
        @Override
        public CardCategory getCategory() {
            return CardCategory.AlwaysVisible;
        }

        @Override
        public void bind(View view, CardState cardState) {
            if (view instanceof VpnNewPlansCard) {
                VpnNewPlansCard card = (VpnNewPlansCard) view;
                // Home-screen origin, read by openPremium to choose the analytics action.
                card.sourceScreen = CardScreen.HomeScreen;
            }
        }

        @Override
        public int getPriority(Context context, CardState cardState, CardContext cardContext) {
            if (isNewPlanAvailable()) {
                return 2001;
            }
            return -1;
        }
    };

    public static CardProvider priorityRule = new BaseCardProvider(VpnNewPlansCard.class) {
        @Override
        public float getWeight(Context context, ReportParams reportParams) {
            if (isNewPlanAvailable()) {
                return 0.5f;
            }
            return 0;
        }

        @Override
        public void bindView(View view, ReportParams reportParams) {
            if (view instanceof VpnNewPlansCard) {
                VpnNewPlansCard card = (VpnNewPlansCard) view;
                // Result-feed origin, read by openPremium to choose the analytics action.
                card.sourceScreen = CardScreen.ResultFeed;
            }
        }
    };

    /**
     * Preview modes that replace real products with default plans; a null planMode means live
     * data.
     */
    private enum PlanMode {
        SingleNewPlan,
        SeveralNewPlans,
    }

    private CardScreen sourceScreen;
    /**
     * Null in live mode. Any value makes updateContent use default plans and makes refreshIfNeeded
     * do nothing.
     */
    private PlanMode planMode;
    private CardListener cardHost;
    /**
     * Plans last drawn, compared by samePlans to skip redundant redraws; null until the first list
     * is stored.
     */
    private List shownPlans;

    /**
     * Final, so onPause removes the same instances that onResume added.
     */
    private final PaymentsManager.PlanListener vpnStateListener = new VpnNewPlansCallback(this);
    private final VpnManager.PlanListener purchaseListener = new VpnNewPlansCardCallback(this);

    /**
     * Default click action; setClickerAction can replace it.
     */
    private Runnable clickerAction = new VpnNewPlansCardRunnable(this);

    @Keep
    public VpnNewPlansCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        applyPrimaryButtonStyle();
        setPrimaryButtonText(StringRes.buttonOpenPremium, new VpnNewPlansCardClickListener(this));
        // Content is drawn once while views initialise, before any resume.
        updateContent();
    }

    public static void onRequestRemoval(VpnNewPlansCard card) {
        card.requestRemoval();
    }

    public static void onRefreshRequested(VpnNewPlansCard card) {
        card.refreshIfNeeded();
    }

    public static void onStateChanged(VpnNewPlansCard card) {
        card.refreshIfNeeded();
    }

    public static void onOpenPremium(VpnNewPlansCard card) {
        card.openPremium();
    }

    public static void onCardClickedWithView(VpnNewPlansCard card, View view) {
        card.onCardClicked(view);
    }

    /**
     * Needs no pending offer, while VpnDiscountCard.isDiscountAvailable needs one, so the two
     * cannot both be true for the same pending offer. It also needs at least one product, and it
     * returns false when migration is eligible or when any of the four other card checks is true.
     */
    public static boolean isNewPlanAvailable() {
        return PlanUtils.isDeluxeEnabled()
                && !PlanUtils.getAllProducts().isEmpty()
                && PlanUtils.getPendingOffer() == null
                && !MigrateFromDeluxePlusCard.isMigrationEligible()
                && !UnregisteredVpnPurchaseCard.isVisibleNow()
                && !PurchaseFromAnotherAccountCard.isAvailable()
                && !SignInSamsungCard.shouldShow()
                && !AccountHoldCard.isAccountOnHold();
    }

    private void onCardClicked(View view) {
        clickerAction.run();
    }

    private void openPremium() {
        if (sourceScreen == CardScreen.HomeScreen) {
            Analytics.trackAction(AnalyticsEvent.VPN_NEW_PLANS, TrackedAction.HomeCardClicked);
        } else if (sourceScreen == CardScreen.ResultFeed) {
            Analytics.trackAction(AnalyticsEvent.VPN_NEW_PLANS, TrackedAction.ResultFeedCardClicked);
        }
        // Opens PremiumActivity through startVpnPlans, whereas the discount card calls
        // PremiumActivity.start.
        PremiumActivity.startVpnPlans(getContext());
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onResume() {
        PaymentsManager.getInstance().addPlanListener(vpnStateListener);
        VpnManager.getInstance().addPlanListener(purchaseListener);
        // Registers before refreshing, so a change after the availability check still reaches the
        // card.
        refreshIfNeeded();
    }

    @Override
    public void onPause() {
        VpnManager.getInstance().removePlanListener(purchaseListener);
        PaymentsManager.getInstance().removePlanListener(vpnStateListener);
    }

    private void requestRemoval() {
        CardListener host = this.cardHost;
        if (host != null) {
            host.requestCardRemoval(this);
        }
    }

    /**
     * Without a host, for example after onDestroy, nothing is posted.
     */
    private void postRefresh() {
        if (this.cardHost != null) {
            post(new VpnNewPlansCardTaskRunnable(this));
        }
    }

    /**
     * In live mode it redraws if new plans are available, and otherwise posts
     * VpnNewPlansCardTaskRunnable through the host.
     */
    private void refreshIfNeeded() {
        if (planMode == null) {
            if (isNewPlanAvailable()) {
                updateContent();
            } else {
                postRefresh();
            }
        }
    }

    private void updateContent() {
        List planList;
        // SingleNewPlan yields one default plan and SeveralNewPlans yields two, which covers both
        // display branches below.
        if (planMode != null) {
            if (planMode == PlanMode.SingleNewPlan) {
                planList = Collections.singletonList(ProductPlan.createDefault());
            } else {
                planList = new ArrayList<>(2);
                planList.add(ProductPlan.createDefault());
                planList.add(ProductPlan.createDefault());
            }
        } else {
            planList = PlanUtils.getAllProducts();
        }
        // An unchanged list skips everything; an empty list is stored but leaves the views as they
        // were.
        if (!samePlans(planList)) {
            shownPlans = planList;
            if (!planList.isEmpty()) {
                Context context = getContext();
                // With exactly one plan, the card uses that plan's icon and fills the message
                // format with its title in the accent colour in place of %s.
                if (planList.size() == 1) {
                    ProductPlan plan = (ProductPlan) planList.get(0);
                    iconView.setImageDrawable(plan.getIcon());
                    titleView.setText(StringRes.newPlanTitle);
                    SpannableStringBuilder messageBuilder = new SpannableStringBuilder(context.getString(StringRes.newPlanMessageFormat));
                    StringUtils.replacePlaceholder(
                            messageBuilder, "%s", plan.getTitle(),
                            new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.accentColor))
                    );
                    messageView.setText(messageBuilder);
                } else {
                    // With two or more plans, the card uses the new badge bitmap when one exists,
                    // and otherwise a drawable tinted in the accent colour at planIconSize.
                    Bitmap newBadge = PlanUtils.getNewBadgeBitmap();
                    if (newBadge != null) {
                        iconView.setImageBitmap(newBadge);
                    } else {
                        iconView.setImageDrawable(DrawableHelper.getTintedDrawable(
                                context, PaymentsManager.PlanType.AndroidSeldeVo.getNameRes(), DimenRes.planIconSize, ColorRes.accentColor
                        ));
                    }
                    titleView.setText(StringRes.newPlansTitle);
                    messageView.setText(StringRes.newPlansMessage);
                }
            }
        }
    }

    /**
     * Compares element by element with ProductPlan.areEqual; a null shownPlans or a size mismatch
     * counts as different. For example, shown [A, B] against [A, C] fails at index 1 and returns
     * false.
     */
    private boolean samePlans(List products) {
        if (shownPlans != null && shownPlans.size() == products.size()) {
            for (int i = 0; i < shownPlans.size(); ++i) {
                if (!ProductPlan.areEqual(
                        (ProductPlan) shownPlans.get(i), (ProductPlan) products.get(i)
                )) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void setClickerAction(Runnable clickerAction) {
        this.clickerAction = clickerAction;
    }

    private void setDebugMode(PlanMode mode) {
    }
}
