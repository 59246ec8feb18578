/*
 * Offers premium users whose subscription can be restored an upgrade to the deluxe plan. The card
 * appears on the home screen, in the result feed or on the plans screen. Each registry's bind step
 * records which screen placed the card, and that origin picks the analytics action on click. A
 * plans-screen listener takes over the click entirely when one is set. Three plan listeners,
 * registered in onResume and removed in onPause, call refreshContent(). That method either posts
 * removal through the host or rebuilds the price message.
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
import analytics.TrackedAction;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.PlanManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.ui.StringUtils;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;
import app.seldevo.VpnManager;

import java.util.Collections;
import java.util.List;

public class UpgradeFromDeluxeCard extends BaseCard implements CardHost {

    /**
     * Stays null if neither bind method ran; a click then launches deluxe without a tracked origin
     * action.
     */
    private CardScreen origin;
    private CardListener cardHost;
    /**
     * Set by the plans screen; when present it replaces the default launch and hides the ribbon.
     */
    private View.OnClickListener plansScreenClickListener;

    /**
     * Plan, VPN and payment changes all end in refreshContent(). Each listener is held in a final
     * field so that removal gets the same object.
     */
    private final PlanManager.PlanListener planListener = this::refreshContent;
    private final VpnManager.PlanListener stateListener = this::refreshContent;
    private final PaymentsManager.PlanListener observer = this::refreshContent;

    @Keep
    public UpgradeFromDeluxeCard(Context context) {
        super(context);
    }

    public static CardRegistry.CardItem cardPriority = new CardRegistry.CardRuleBase(UpgradeFromDeluxeCard.class) {
        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            // Runs for home-screen placement; the ranking's bindView sets ResultFeed instead.
            if (view instanceof UpgradeFromDeluxeCard) {
                ((UpgradeFromDeluxeCard) view).origin = CardScreen.HomeScreen;
            }
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return isEligible() ? 1000 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.PremiumAlwaysVisible;
        }
    };

    public static CardFactory.CardProvider ranking = new CardFactory.BaseCardProvider(UpgradeFromDeluxeCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return isEligible() ? 0.5f : 0.0f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            if (view instanceof UpgradeFromDeluxeCard) {
                ((UpgradeFromDeluxeCard) view).origin = CardScreen.ResultFeed;
            }
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // While this card is ranked, the SwitchLocation card is kept out of the feed.
            return Collections.singletonList(CardFactory.CardId.SwitchLocation);
        }
    };

    /**
     * Requires deluxe enabled, a premium plan and a restorable subscription, and gives way to the
     * same account and purchase cards as UpgradeCard.
     */
    public static boolean isEligible() {
        return PlanUtils.isDeluxeEnabled()
                && PlanManager.getInstance().isPremium()
                && PlanUtils.isSubscriptionRestorable()
                && !UnregisteredVpnPurchaseCard.isVisibleNow()
                && !PurchaseFromAnotherAccountCard.isAvailable()
                && !SignInSamsungCard.shouldShow()
                && !AccountHoldCard.isAccountOnHold();
    }

    void onCardClicked(View button) {
        if (plansScreenClickListener != null) {
            Analytics.trackAction(AnalyticsEvent.UPGRADE_FROM_DELUXE, TrackedAction.PlansScreenCardClicked);
            plansScreenClickListener.onClick(button);
        } else {
            if (origin == CardScreen.HomeScreen) {
                Analytics.trackAction(AnalyticsEvent.UPGRADE_FROM_DELUXE, TrackedAction.HomeCardClicked);
            } else if (origin == CardScreen.ResultFeed) {
                Analytics.trackAction(AnalyticsEvent.UPGRADE_FROM_DELUXE, TrackedAction.ResultFeedCardClicked);
            }

            PremiumActivity.launchDeluxe(button.getContext());
        }
    }

    void removeCard() {
        if (cardHost != null)
            cardHost.requestCardRemoval(this);
    }

    /**
     * Removal happens only when a host is attached. Without one, as on the plans screen, the
     * message keeps updating even if the card no longer qualifies.
     */
    void refreshContent() {
        if (cardHost != null && !isEligible()) {
            post(this::removeCard);
        } else {
            Context context = getContext();
            String planCostString = PlanUtils.getPriceSlashDuration(context);
            SpannableStringBuilder message = new SpannableStringBuilder();
            // For a price string such as "4.99/month", the "%s" in the starting-from text is
            // replaced by it in the accent color. With no price, a generic prompt is shown
            // instead.
            if (planCostString != null) {
                message.append(context.getString(ResourceIds.strUpgradeFromDeluxeStartingFrom));
                StringUtils.replacePlaceholder(
                        message,
                        "%s",
                        planCostString,
                        new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.colorAccent)));
            } else {
                message.append(context.getString(ResourceIds.strUpgradeFromDeluxeMakeYourChoice));
            }
            messageView.setText(message);
        }
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            this.cardHost = (CardListener) host;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        showRibbon(ResourceIds.strBestDeal);
        iconView.setImageResource(PurchaseDialogs.planLabelRes(PlanManager.PlanTier.PremiumPlus));
        setIconTint(ColorRes.colorAccent);
        titleView.setText(ResourceIds.strMoreIPsMorePages);

        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strUpgrade, this::onCardClicked);

        // Fills the message before the first onResume, so the card does not show up empty.
        refreshContent();
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onPause() {
        PaymentsManager.getInstance().removePlanListener(observer);
        VpnManager.getInstance().removePlanListener(stateListener);
        PlanManager.getInstance().removePlanListener(planListener);
    }

    @Override
    public void onResume() {
        PlanManager.getInstance().addPlanListener(planListener);
        VpnManager.getInstance().addPlanListener(stateListener);
        PaymentsManager.getInstance().addPlanListener(observer);
        refreshContent();
    }

    public void setPlansScreenClickListener(View.OnClickListener listener) {
        plansScreenClickListener = listener;
        // On the plans screen the ribbon is hidden and the message is rebuilt at once.
        hideRibbon();
        refreshContent();
    }
}
