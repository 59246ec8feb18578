/*
 * Shows a switch card that turns the protection state on and off, plus two static rules: one
 * decides whether and when the card is offered, and the other weights it as a promotion on result
 * screens. onInitialize sets the visuals and the switch listener, then creates a VipController
 * that pushes its message and checked state back through the Listener callbacks. activate,
 * deactivate and release forward to the controller; activate also syncs the on-message and the
 * switch from the controller and ProtectionState.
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

public class VipCard extends SwitchCard implements Refreshable, VipController.Listener {

    /**
     * The delay is -1 when VIP is not supported, 0 when protection is already enabled and 500
     * otherwise.
     */
    public static CardRegistry.CardDescriptor availabilityRule = new CardRegistry.CardDescriptorBase(VipCard.class) {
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

    public static ReportTracker.ResultDescriptor promotionRule = new ReportTracker.ResultDescriptorBase(VipCard.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams launchParams) {
            // Because && binds tighter than ||, the promotion flag counts only together with a
            // stealth condition, while either savings condition qualifies alone; every case also
            // needs protection off and VIP supported. Example: promotion disabled, savings scan
            // on, protection off and supported gives 0.5.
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
                    ReportTracker.ResultAction.VipBig
            );
        }
    };

    @Keep
    public VipCard(Context context) {
        super(context);
    }

    public VipCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VipCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public VipCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Created in onInitialize; every lifecycle and bind method below dereferences it.
     */
    VipController controller;

    @Override
    protected void onInitialize() {
        super.onInitialize();

        setIcons(R.drawable.ic_crown_small, R.drawable.ic_crown_small);

        setBackgrounds(CardStyles.getColor(getContext(), R.color.v2_boost_blue2), CardStyles.getColor(getContext(), R.color.v2_boost_yellow2));
        setTitleOn(getContext().getString(R.string.v2_vip_card_on_title));
        setTitleOff(getContext().getString(R.string.v2_vip_card_off_title));
        setMessageOff(getContext().getString(R.string.v2_vip_opt_in_card_message));
        setMessageOn(getContext().getString(R.string.v2_vip_card_on_message_nosavings));

        // Flipping the switch writes ProtectionState directly and records an on or off analytics
        // event.
        setSwitchOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProtectionState.getInstance().setEnabled(isChecked);
                Analytics.track(getContext(), isChecked ? Analytics.AnalyticsEvent.CARD_VIP_SWITCHED_ON : Analytics.AnalyticsEvent.CARD_VIP_SWITCHED_OFF);
            }
        });

        controller = new VipController(getContext());
        controller.setListener(this);

        // Each initialization marks the VIP hint as shown and records card-display analytics.
        FeatureHintAttributes.Hint.VIPMode.markDisplayed(getContext());
        AnalyticsTracker.getInstance().track(AnalyticsTracker.Card.VIP_CARD);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_VIP_DISPLAYED);
    }

    /**
     * The message comes from the controller, while the checked state is read from ProtectionState
     * rather than from the controller.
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
        // The controller is activated before refreshState, so the message read back comes from the
        // activated controller.
        controller.activate();

        refreshState();
        setActive(true);
    }

    @Override
    public void deactivate() {
        controller.deactivate();
        setActive(false);
    }

    @Override
    public void release() {
        controller.release();
    }
}
