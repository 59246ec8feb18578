/*
 * Shows a switch for privacy protection on mobile data and runs it through a VpnToggleHandler
 * subclass. The handler treats the switch as usable only while the web connection manager allows
 * the mobile network, and opens the prohibited screen when the switch is blocked. Each requested
 * change is posted to run 100 ms later. While the card is resumed it listens to the manager and
 * re-syncs the switch and card state on mobile connection changes. onResume, onPause and onDestroy
 * forward SHOW, HIDE and REMOVE to the handler.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.util.AttributeSet;

import resources.DrawableRes;
import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.dialogs.VpnProhibitedActivity;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.WebConnectionManager;

/**
 * Card with a toggle for privacy protection on mobile data. The toggle is offered only while Wi-Fi
 * protection is on, and follows the mobile privacy state of the web connection.
 */
public class PrivacyMobileSwitchCard extends BaseGraceCard implements CardHost {

    /**
     * Uses switchUpdater, which is assigned in initViews; the listener is registered only in
     * onResume, so it cannot fire before the updater exists.
     */
    private final WebConnectionManager.StateListener vpnListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onMobileConnectedChanged(boolean allowed) {
            switchUpdater.updateCheckedState();
            applyState(switchUpdater.computeChecked());
        }
    };

    private WebConnectionManager vpnManager;
    private SwitchStateUpdater switchUpdater;

    class SwitchStateUpdater extends VpnToggleHandler {

        SwitchStateUpdater(ToggleButton toggle) {
            super(toggle, getVpnPreparationController());
        }

        @Override
        protected boolean isAvailable() {
            return vpnManager.isAllowed(WebConnectionManager.NetworkType.Mobile);
        }

        @Override
        protected void onBlocked() {
            VpnProhibitedActivity.launch(getContext());
        }

        /**
         * The connection change runs 100 ms later on the view's queue, not inside the toggle
         * callback.
         */
        @Override
        protected boolean applyChange(boolean checked) {
            // Returning true accepts the toggle at once; the privacy setting itself is not touched
            // inside this callback.
            PrivacyMobileSwitchCard.this.postDelayed(new PrivacyMobileSwitchRunnable(this, checked), 100);
            return true;
        }

        /**
         * Applies a requested state by turning mobile privacy on or off in the connection manager.
         */
        public static void applyState(SwitchStateUpdater updater, boolean enabled) {
            updater.setMobileEnabled(enabled);
        }

        private void setMobileEnabled(boolean enabled) {
            vpnManager.setPrivacy(WebConnectionManager.NetworkType.Mobile, enabled);
        }
    }

    public PrivacyMobileSwitchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // vpnManager must be set before the updater is built, since isAvailable and
        // setMobileEnabled both read it.
        vpnManager = WebConnectionManager.ensureInstance(getContext());
        switchUpdater = new SwitchStateUpdater(toggle);

        icon.setImageResource(DrawableRes.ic_privacy);
        titleView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION));
        // A tap anywhere on the card flips the toggle.
        background.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
            @Override
            protected void onThrottledClick() {
                toggle.toggle();
            }
        });
        // Syncs the switch once the views are set up; connection callbacks only start after
        // onResume.
        switchUpdater.updateCheckedState();
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onDestroy() {
        switchUpdater.onAction(VisibilityListener.Action.REMOVE);
    }

    @Override
    public void onPause() {
        // Unregistering first keeps manager callbacks from refreshing a hidden card.
        vpnManager.removeListener(vpnListener);
        switchUpdater.onAction(VisibilityListener.Action.HIDE);
    }

    @Override
    public void onResume() {
        vpnManager.addListener(vpnListener);
        switchUpdater.onAction(VisibilityListener.Action.SHOW);
        // Changes missed while paused are not replayed, so the card state is recomputed on every
        // resume.
        applyState(switchUpdater.computeChecked());
    }
}
