/*
 * A promotion card for a pending plan offer, inflated from its own layout and clipped to rounded
 * corners. The static rules show it only while isDiscountAvailable holds, at priority 2001 or
 * weight 0.5, and record whether the card was bound on the home screen or in a result feed so that
 * clicks are tracked per screen. updateContent reads the offer and fills the price, title and
 * description, and it recolours views only when the offer's icon scheme changes. While resumed,
 * the card listens for plan changes from both PaymentsManager and VpnManager. Clicks run
 * clickerAction, which setClickerAction can swap or clear.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Outline;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackedAction;
import app.resources.DimenRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.StyleRes;
import app.ui.StringUtils;
import app.ui.TintUtils;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.PlanUtils.PlanIcon;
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

/**
 * Special premium promotion
 */
public class VpnDiscountCard
        extends LinearLayout
        implements CardHost {

    public static CardItem visibilityRule = new CardRuleBase(VpnDiscountCard.class) {
        @Override
        public CardCategory getCategory() {
            return CardCategory.AlwaysVisible;
        }

        @Override
        public void bind(View view, CardState cardState) {
            if (view instanceof VpnDiscountCard) {
                VpnDiscountCard card = (VpnDiscountCard) view;
                // Marks the card as shown on the home screen; openPremium reads this to choose
                // which analytics action to record.
                card.sourceScreen = CardScreen.HomeScreen;
            }
        }

        @Override
        public int getPriority(Context context, CardState cardState, CardContext cardContext) {
            if (isDiscountAvailable()) {
                return 2001;
            }
            return -1;
        }
    };

    public static CardProvider priorityRule = new BaseCardProvider(VpnDiscountCard.class) {
        @Override
        public float getWeight(Context context, ReportParams reportParams) {
            if (isDiscountAvailable()) {
                return 0.5f;
            }
            return 0;
        }

        @Override
        public void bindView(View view, ReportParams reportParams) {
            if (view instanceof VpnDiscountCard) {
                VpnDiscountCard card = (VpnDiscountCard) view;
                // Marks the card as shown in a result feed, for the same analytics choice in
                // openPremium.
                card.sourceScreen = CardScreen.ResultFeed;
            }
        }
    };

    /**
     * Starts as a VpnDiscountRunnable bound to this card; onCardClicked runs whatever action is
     * current.
     */
    private Runnable clickerAction = new VpnDiscountRunnable(this);

    private AppCompatImageView iconView;
    private AppCompatImageView secondIconView;

    private TextView priceText;
    private TextView titleText;
    private TextView descriptionText;
    private TextView actionText;
    private View clickArea;
    private CardListener cardHost;
    /**
     * Set only by the two rules' bind methods; while it stays null, openPremium records no
     * analytics action.
     */
    private CardScreen sourceScreen;

    /**
     * Last scheme applied by applyColors, null until the first offer is drawn; it also supplies
     * the colour of the price span in the description.
     */
    private PlanIcon colorScheme;

    /**
     * Alternative display modes; while priceMode is null, the live pending offer is shown.
     */
    private enum PriceMode {
        Default,
        NoMinPrice,
    }

    /**
     * Null means live mode. Any value makes updateContent draw PlanOffer.createDefault() instead,
     * and makes refreshIfNeeded do nothing.
     */
    private PriceMode priceMode;

    /**
     * Final, so onPause removes the same listener instances that onResume added.
     */
    private final PaymentsManager.PlanListener vpnStateListener = new VpnDiscountCallback(this);
    private final VpnManager.PlanListener purchaseListener = new VpnDiscountActionCallback(this);

    @Keep
    public VpnDiscountCard(Context context) {
        super(context);
        // Views are inflated and filled in the constructor, so content exists before the card is
        // first resumed.
        initViews();
    }

    private void initViews() {
        // Attaches the inflated layout directly to this LinearLayout, because attachToRoot is
        // true.
        LayoutInflater.from(getContext()).inflate(LayoutRes.vpnDiscountLayout, this, true);
        iconView = (AppCompatImageView) findViewById(IdRes.icon);
        secondIconView = (AppCompatImageView) findViewById(IdRes.secondIcon);

        priceText = (TextView) findViewById(IdRes.price);
        titleText = (TextView) findViewById(IdRes.title);
        descriptionText = (TextView) findViewById(IdRes.description);
        actionText = (TextView) findViewById(IdRes.action);
        clickArea = findViewById(IdRes.clickArea);

        // The radius is read once and captured by the outline provider; setClipToOutline then
        // clips children to the rounded rectangle.
        float cornerRadius = getResources().getDimension(DimenRes.cardCornerRadius);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is rebuilt from the view's current width and height, so the corners
                // stay rounded after a size change.
                outline.setRoundRect(0,0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);

        clickArea.setOnClickListener(new VpnDiscountClickListener(this));

        // When no offer is pending in live mode, the views keep their layout defaults.
        updateContent();
    }

    public static void onRequestRemoval(VpnDiscountCard card) {
        card.requestRemoval();
    }

    public static void onOpenPremium(VpnDiscountCard card) {
        card.openPremium();
    }

    public static void onCardClickedWithView(VpnDiscountCard card, View view) {
        card.onCardClicked(view);
    }

    private void onCardClicked(View view) {
        // A cleared action (null) turns the click into a no-op.
        Runnable action = this.clickerAction;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Requires Deluxe to be enabled and a pending offer. It returns false as soon as any of the
     * four other card checks is true. Because && short-circuits, later checks run only when the
     * earlier ones pass.
     */
    public static boolean isDiscountAvailable() {
        return PlanUtils.isDeluxeEnabled()
                && PlanUtils.getPendingOffer() != null
                && !UnregisteredVpnPurchaseCard.isVisibleNow()
                && !PurchaseFromAnotherAccountCard.isAvailable()
                && !SignInSamsungCard.shouldShow()
                && !AccountHoldCard.isAccountOnHold();
    }

    private void openPremium() {
        // When sourceScreen is null neither branch tracks anything, but PremiumActivity still
        // starts.
        if (sourceScreen == CardScreen.HomeScreen) {
            Analytics.trackAction(AnalyticsEvent.VPN_DISCOUNT, TrackedAction.HomeCardClicked);
        } else if (sourceScreen == CardScreen.ResultFeed) {
            Analytics.trackAction(AnalyticsEvent.VPN_DISCOUNT, TrackedAction.ResultFeedCardClicked);
        }
        PremiumActivity.start(getContext());
    }

    @Override
    public void setHost(Object host) {
        if (host instanceof CardListener) {
            cardHost = (CardListener) host;
        }
    }

    /**
     * Acts only in live mode: it redraws when a discount is available, and otherwise posts
     * VpnDiscountRefreshRunnable through the host.
     */
    void refreshIfNeeded() {
        if (priceMode == null) {
            if (isDiscountAvailable()) {
                updateContent();
            } else {
                postRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        cardHost = null;
    }

    @Override
    public void onResume() {
        // Listeners are added before refreshing, so a change after the availability check is still
        // delivered; refreshIfNeeded covers changes missed while paused.
        PaymentsManager.getInstance().addPlanListener(vpnStateListener);
        VpnManager.getInstance().addPlanListener(purchaseListener);
        refreshIfNeeded();
    }

    @Override
    public void onPause() {
        // Removes in reverse order of registration, pairing each add in onResume with one remove
        // here.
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
            post(new VpnDiscountRefreshRunnable(this));
        }
    }

    /**
     * In live mode a null pending offer leaves every view unchanged.
     */
    private void updateContent() {
        PlanUtils.PlanOffer offer = priceMode != null
                ? PlanUtils.PlanOffer.createDefault()
                : PlanUtils.getPendingOffer();
        if (offer != null) {
            applyColors(offer.getIcon());

            Context context = getContext();
            // The maximum discount is shown negated: a maximum of 80 is formatted as formatAmount(-80).
            priceText.setText(StringUtils.formatAmount(-offer.max));

            String cardTitle;
            String cardDetails;
            String cardHeader;
            // Live mode takes the title, description and price header from the offer and
            // PlanUtils. In the other modes, title and details are null, and NoMinPrice also drops
            // the header.
            if (priceMode == null) {
                cardTitle = offer.getTitle();
                cardDetails = offer.getDescription();
                cardHeader = PlanUtils.getPriceSlashDuration(context);
            } else {
                cardTitle = null;
                cardDetails = null;
                cardHeader = priceMode != PriceMode.NoMinPrice ? PlanUtils.getPriceSlashDuration(context) : null;
            }

            if (!StringUtils.isEmpty(cardTitle)) {
                titleText.setText(cardTitle);
            } else {
                // An empty title falls back to the format string filled with the (non-negated)
                // maximum discount.
                titleText.setText(context.getString(StringRes.discountTitleFormat, StringUtils.formatAmount(offer.max)));
            }

            // Details plus a header give the details, a blank line, then the price line; a header
            // alone uses discountPriceFormat; with neither, the default description is shown.
            if (!StringUtils.isEmpty(cardDetails)) {
                SpannableStringBuilder detailsBuilder = new SpannableStringBuilder(cardDetails);
                if (cardHeader != null) {
                    // Two newlines leave one empty line between the details and the price line.
                    detailsBuilder.append("\n").append("\n");
                    SpannableStringBuilder slashBuilder = new SpannableStringBuilder(context.getString(StringRes.discountDetailsPriceFormat));
                    // The header takes the place of %s and carries a text appearance span plus a
                    // colour span in the scheme's primary colour.
                    StringUtils.replacePlaceholder(slashBuilder, "%s", cardHeader,
                            new TextAppearanceSpan(context, StyleRes.textAppearance),
                            new ForegroundColorSpan(PlanIcon.primaryColorOf(this.colorScheme))
                    );
                    detailsBuilder.append(slashBuilder);
                }
                descriptionText.setText(detailsBuilder);
            } else if (cardHeader != null) {
                SpannableStringBuilder slashBuilder = new SpannableStringBuilder(context.getString(StringRes.discountPriceFormat));
                StringUtils.replacePlaceholder(slashBuilder, "%s", cardHeader,
                        new TextAppearanceSpan(context, StyleRes.textAppearance),
                        new ForegroundColorSpan(PlanIcon.primaryColorOf(this.colorScheme))
                );
                descriptionText.setText(slashBuilder);
            } else {
                descriptionText.setText(StringRes.discountDefaultDescription);
            }
        }
    }

    /**
     * Skips all view updates when the scheme equals the current one, so repeated updateContent
     * calls do not re-tint.
     */
    private void applyColors(PlanIcon scheme) {
        if (!PlanIcon.areEqual(this.colorScheme, scheme)) {
            this.colorScheme = scheme;
            int primaryColor = PlanIcon.primaryColorOf(scheme);
            int secondColor = PlanIcon.secondaryColorOf(scheme);
            // The main icon takes the full scheme. The second icon, price, title and action get
            // the primary colour, and the description gets the secondary colour.
            PlanIcon.applyTo(iconView, scheme);
            TintUtils.setImageTintColor(secondIconView, primaryColor);
            priceText.setTextColor(primaryColor);
            titleText.setTextColor(primaryColor);
            descriptionText.setTextColor(secondColor);
            actionText.setTextColor(primaryColor);
        }
    }

    /**
     * Changes click affordance only on a switch between null and non-null. Going from action A to
     * null makes the area unclickable and hides the action text, and going from null to B restores
     * both. Going from A to B changes only the field.
     */
    public void setClickerAction(Runnable clickerAction) {
        if (this.clickerAction != clickerAction) {
            if (this.clickerAction != null && clickerAction == null) {
                clickArea.setClickable(false);
                actionText.setVisibility(View.GONE);
            } else if (this.clickerAction == null) {
                clickArea.setClickable(true);
                actionText.setVisibility(View.VISIBLE);
            }
            this.clickerAction = clickerAction;
        }
    }

    private void setDebugMode(PriceMode mode) {
    }
}
