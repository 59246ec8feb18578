/*
 * Shows the large version of the VIP switch card: the switch turns the protection state on and
 * off, and static rules decide availability and promotion weight. onInitialize picks one of two
 * visual themes at random, sets the texts and switch listener, and creates a VipController that
 * reports its message and checked state through the Listener callbacks. The lifecycle methods
 * forward to the controller, and activate then syncs the on-message from the controller and the
 * switch from ProtectionState.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.v2.FeatureHintAttributes;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.util.Analytics;
import com.opera.max.web.ProtectionState;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class VipCardBig extends BigSwitchCard implements Refreshable, VipController.Listener {

    /**
     * Same timing as the small card: -1 when VIP is unsupported, 0 with protection enabled, 500
     * otherwise.
     */
    public static CardRegistry.CardDescriptor availabilityRule = new CardRegistry.CardDescriptorBase(VipCardBig.class) {
        @Override
        public int getDelay(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            if (ActivityTransitions.isVipSupported(context)) {
                return ProtectionState.getInstance().isEnabled() ? 0 : 500;
            }

            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.VIP;
        }
    };

    /**
     * Built with VipCardBig.class, and offers ResultAction.Vip rather than
     * VipBig.
     */
    public static ReportTracker.ResultDescriptor promotionRule = new ReportTracker.ResultDescriptorBase(VipCardBig.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams launchParams) {
            // The promotion flag needs a stealth condition alongside it, while either savings
            // condition qualifies alone; protection must also be off and VIP supported. Example:
            // promotion enabled with a stealth scan on, protection off and VIP supported gives
            // 0.5.
            boolean promotionOk = (ActivityTransitions.isPromotionEnabled()
                    && (launchParams.isStealthNotReport() || launchParams.isStealthScanOn())
                    || launchParams.isSavingsTimerNotReport() || launchParams.isSavingsScanOn())
                    && !ProtectionState.getInstance().isEnabled()
                    && ActivityTransitions.isVipSupported(context);
            return promotionOk ? 0.5f : 0f;
        }

        @Override
        public List<ReportTracker.ResultAction> getActions(ResultActivity.LaunchParams launchParams) {
            return Arrays.asList(
                    ReportTracker.ResultAction.Vip
            );
        }
    };

    @Keep
    public VipCardBig(Context context) {
        super(context);
    }

    public VipCardBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VipCardBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public VipCardBig(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Assigned in onInitialize; bindData and the lifecycle methods dereference it.
     */
    VipController controller;

    @Override
    protected void onInitialize() {
        super.onInitialize();

        // A fresh Random is drawn on every initialization, so the theme can differ between
        // instances: castle icons on blue and purple gradients, or gold and silver crowns on the
        // same purple gradient for both states.
        if (new Random().nextBoolean()) {
            setIcons(R.drawable.ic_castle_blue, R.drawable.ic_castle_purple);
            setBackgrounds(getContext().getResources().getDrawable(R.drawable.v2_card_home_radial_gradient_blue), getContext().getResources().getDrawable(R.drawable.v2_card_home_radial_gradient_purple));
        } else {
            setIcons(R.drawable.ic_crown_gold, R.drawable.ic_crown_silver);
            setBackgrounds(getContext().getResources().getDrawable(R.drawable.v2_card_home_radial_gradient_purple2), getContext().getResources().getDrawable(R.drawable.v2_card_home_radial_gradient_purple2));
        }

        setTitleOn(getContext().getString(R.string.v2_vip_card_on_title));
        setTitleOff(getContext().getString(R.string.v2_vip_card_off_title));
        setMessageOff(getContext().getString(R.string.v2_vip_opt_in_card_message));
        setMessageOn(getContext().getString(R.string.v2_vip_card_on_message_nosavings));

        // Flipping the switch writes ProtectionState and records the big-card on or off event.
        setSwitchOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProtectionState.getInstance().setEnabled(isChecked);
                Analytics.track(getContext(), isChecked ? Analytics.AnalyticsEvent.CARD_VIP_BIG_SWITCHED_ON : Analytics.AnalyticsEvent.CARD_VIP_BIG_SWITCHED_OFF);
            }
        });

        controller = new VipController(getContext());
        controller.setListener(this);

        // Marks the VIP hint as shown and records display analytics under the big-card
        // identifiers.
        FeatureHintAttributes.Hint.VIPMode.markDisplayed(getContext());
        AnalyticsTracker.getInstance().track(AnalyticsTracker.Card.VIP_CARD_BIG);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_VIP_BIG_DISPLAYED);
    }

    /**
     * The checked state comes from ProtectionState, the message from the controller.
     */
    private void refreshState() {
        setMessageOn(controller.getMessage());
        setChecked(ProtectionState.getInstance().isEnabled());
    }

    @Override
    public void updateMessage(String message) {
        setMessageOn(message);
    }

    @Override
    public void updateChecked(boolean checked) {
        setChecked(checked);
    }

    @Override
    public void bindData(Object data) {
        controller.bindData(data);
    }

    @Override
    public void activate() {
        // The controller is activated first so refreshState reads its current message, and the
        // card is marked active after that.
        controller.activate();

        refreshState();
        setActive(true);
    }

    @Override
    public void deactivate() {
        // The controller is deactivated before the card is marked inactive, the reverse of the
        // order in activate.
        controller.deactivate();
        setActive(false);
    }

    @Override
    public void release() {
        controller.release();
    }
}
