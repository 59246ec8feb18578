/*
 * Shows a card whose toggle turns Wi-Fi privacy on or off through WebConnectionManager, with the
 * remaining privacy time as status text. The inner controller intercepts each toggle before the
 * base handler runs: it may ask for an unlock, warn about a DNS conflict, or ask to confirm
 * turning off while a VPN-based country is in use. The dialog button listeners call back into the
 * controller's static forwarders, which flip the toggle with suppressListener set. Listeners on
 * the privacy timer and the connection manager are added in onResume and removed in onPause, and
 * each of their events re-reads the checked state and redraws the card.
 */
package com.opera.max.ui.grace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import app.dialogs.AlertDialogs;
import app.dns.AppEntry;
import app.dns.DnsManager;
import app.dns.DnsUtils;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.ResIdUtils;
import app.ui.ActivityUtils;

import com.opera.max.ads.AdTypes;
import com.opera.max.ads.RVAdActivity;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.PrivacyTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.dialogs.VpnProhibitedActivity;
import com.opera.max.util.DeferredTasks;
import com.opera.max.util.DeviceCapabilities;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebConnectionManager;

public class PrivacySwitchCard extends BaseGraceCard implements CardHost {

    /**
     * Any change of the privacy timer refreshes the controller's checked state, then redraws the
     * card and its expiry text from the recomputed value.
     */
    private final BaseTimer.TimerListener boostListener = new BaseTimer.TimerListener() {

        @Override
        public void onTimerChanged(BaseTimer timer) {
            toggleController.updateCheckedState();
            applyState(toggleController.computeChecked());
        }
    };

    /**
     * Same refresh as the timer listener, driven by connection-manager updates instead.
     */
    private final WebConnectionManager.StateListener vpnListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onUpdated() {
            toggleController.updateCheckedState();
            applyState(toggleController.computeChecked());
        }
    };

    /**
     * Ticks the expiry text. updateExpiry reschedules this task with the interval the formatter
     * returns, so it keeps running until it is cancelled or formatting yields null.
     */
    private final LooperTask expiryTimer = new LooperTask() {
        @Override
        protected void runTask() {
            updateExpiry();
        }
    };

    /**
     * Holds work queued while the user is sent to the premium screen. onResume runs it and
     * onDestroy drops it, so nothing queued runs after the card is destroyed.
     */
    private final DeferredTasks deferredTasks = new DeferredTasks();

    private PrivacyTimer boostManager;
    private WebConnectionManager vpnManager;
    private PrivacyToggleController toggleController;

    /**
     * Binds the card's toggle to the VPN toggle base class and inserts this card's prompts ahead
     * of the base handling.
     */
    class PrivacyToggleController extends VpnToggleHandler {

        // Set while the toggle is changed from a dialog button, so onToggle skips its prompts.
        private boolean suppressListener;

        PrivacyToggleController(ToggleButton toggle,
                VpnStateManagerUtils.VpnPreparationController vpnPreparationController) {
            super(toggle, vpnPreparationController);
        }

        @Override
        protected boolean isAvailable() {
            // The switch counts as available only when the privacy timer level is active and the
            // connection manager reports at least one enabled network.
            return boostManager.isLevelActive() && vpnManager.isAnyEnabled();
        }

        @Override
        protected void onBlocked() {
            VpnProhibitedActivity.launch(getContext());
        }

        @Override
        protected boolean applyChange(boolean checked) {
            // Turning on while the timer is enabled but its level is off opens a rewarded ad to
            // add privacy time, and returns false without touching the connection manager.
            if (checked && boostManager.isEnabled() && boostManager.isLevelOff()) {
                RVAdActivity.launch(getContext(), AdTypes.AdType.AddPrivacyTime);
                return false;
            }

            // The connection-manager write is posted 100 ms later on the card's view queue via
            // ForwardWebRunnable, while true is reported at once.
            PrivacySwitchCard.this.postDelayed(new ForwardWebRunnable(this, checked), 100);
            return true;
        }

        @Override
        public boolean onToggle(ToggleButton button) {
            // An unchecked button here means the user is turning privacy on. If
            // promptUnlockIfNeeded returns true, the PremiumCheckCallback takes over and this call
            // stops.
            if (!button.isChecked()
                            && DeviceCapabilities.promptUnlockIfNeeded(getContext(), new PremiumCheckCallback(this, button))) {
                return false;
            }

            // All prompts below are skipped when the change comes from a confirm-dialog button.
            if (!suppressListener) {
                // The DNS conflict dialog needs all five conditions. If no server is selected or
                // no dialog can be built, the code falls through to the checks below.
                if (!button.isChecked()
                                && FeatureFlags.isNotSamsungGo()
                                && !DnsManager.isCompatibleWithPrivacyMode()
                                && !PlanManager.getInstance().isBasic()
                                && !SystemDnsMonitor.getInstance().isPrivateDnsActive()) {
                    AppEntry appEntry = DnsManager.getInstance().getSelectedServer();
                    if (appEntry != null) {
                        AlertDialog.Builder dialog = DnsUtils.buildInfoDialog(getContext(), appEntry);
                        if (dialog != null) {
                            dialog.setPositiveButton(ResIdUtils.dns_conflict_positive, new CheckConfirmListener(this, button));
                            dialog.setNegativeButton(ResIdUtils.dns_conflict_negative, new DismissClickListener());
                            dialog.show();
                            return false;
                        }
                    }
                }

                // Turning off while a current country is set and reached through the VPN asks for
                // confirmation first. No cancel listener is passed.
                if (button.isChecked()) {
                    if (CountryManager.isAvailable()
                                    && CountryManager.getInstance().getCurrentCountry() != null
                                    && CountryManager.getInstance().isUsingVpn()) {
                        AlertDialogs.showAlert(
                                getContext(),
                                DrawableHelper.getTintedDrawable(getContext(), DrawableRes.ic_privacy, DimenRes.dialog_icon_size, ColorRes.dialog_icon_tint),
                                ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_TURN_OFF_PRIVACY_PROTECTION_Q_HEADER),
                                getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_IF_YOU_TURN_OFF_PRIVACY_PROTECTION_YOUR_SELECTED_LOCATION_WILL_CHANGE_TO_ONE_SELECTED_AUTOMATICALLY_BY_SAMSUNG_MAX_CLOUD)),
                                ResIdUtils.turn_off_confirm,
                                new ToggleDialogClickListener(this, button),
                                null
                        );
                        return false;
                    }
                }
            }

            // Reached only when no prompt was shown, so the base handler applies the change.
            return super.onToggle(button);
        }

        /**
         * Used after an unlock prompt: re-checks the toggle only if the device is now unlocked,
         * and otherwise leaves it unchecked.
         */
        public static void restoreChecked(ToggleButton toggle) {
            setCheckedIfAllowed(toggle);
        }

        public static void onUncheckConfirmed(PrivacyToggleController receiver, ToggleButton toggle, DialogInterface dialog, int which) {
            receiver.uncheckAndDismiss(toggle, dialog, which);
        }

        public static void onDismissClick(DialogInterface dialog, int which) {
            dismissDialog(dialog, which);
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * The flag is cleared again before dismissing, so later taps by the user still get the
         * prompts.
         */
        private void uncheckAndDismiss(ToggleButton toggle, DialogInterface dialog, int which) {
            suppressListener = true;
            toggle.setChecked(false);
            suppressListener = false;
            dialog.dismiss();
        }

        public static void onCheckConfirmed(PrivacySwitchCard.PrivacyToggleController receiver, ToggleButton toggle, DialogInterface dialog, int which) {
            receiver.checkAndDismiss(toggle, dialog, which);
        }

        private void checkAndDismiss(ToggleButton toggle, DialogInterface dialog, int which) {
            suppressListener = true;
            toggle.setChecked(true);
            suppressListener = false;
            dialog.dismiss();
        }

        public static void forwardWebEnabled(PrivacySwitchCard.PrivacyToggleController receiver, boolean enabled) {
            receiver.setWebEnabled(enabled);
        }

        /**
         * The final step of applyChange: enabling or disabling Wi-Fi privacy in the connection
         * manager.
         */
        private void setWebEnabled(boolean enabled) {
            vpnManager.setWifiPrivacy(enabled);
        }

        public static void forwardPremiumUpsell(PrivacySwitchCard.PrivacyToggleController receiver, ToggleButton toggle) {
            receiver.showPremiumUpsell(toggle);
        }

        /**
         * The updater is queued before the premium screen opens, so it runs from runPending when
         * this card resumes.
         */
        private void showPremiumUpsell(ToggleButton toggleButton) {
            deferredTasks.add(new PrivacySwitchUpdater(toggleButton));
            PremiumActivity.start(getContext());
        }

        private static void setCheckedIfAllowed(ToggleButton toggle) {
            if (DeviceCapabilities.isUnlocked()) {
                toggle.setChecked(true);
            }
        }
    }

    public PrivacySwitchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The managers must be set before the controller is created, because isAvailable and
     * applyChange read them.
     */
    private void initViews() {
        boostManager = BoostTimerManager.getInstance().getTimer();
        vpnManager = WebConnectionManager.ensureInstance(getContext());

        toggleController = new PrivacyToggleController(toggle, getVpnPreparationController());
        toggle.setToggleListener(toggleController);

        icon.setImageResource(DrawableRes.ic_privacy);
        titleView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION));
        // Tapping anywhere on the card background flips the toggle, with repeated taps throttled.
        background.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
            @Override
            protected void onThrottledClick() {
                toggle.toggle();
            }
        });

        // Syncs the toggle with the current connection state before the first resume.
        toggleController.updateCheckedState();
    }

    /**
     * This card uses no host data.
     */
    @Override
    public void setHost(Object data) {
    }

    @Override
    public void onDestroy() {
        // Pending tasks are cleared first, so a premium-screen updater cannot run after the
        // controller is removed.
        deferredTasks.clear();
        toggleController.onAction(VisibilityListener.Action.REMOVE);
    }

    @Override
    public void onPause() {
        // Undoes everything onResume adds, so a hidden card receives no events and no expiry
        // ticks.
        boostManager.removeListener(boostListener);
        vpnManager.removeListener(vpnListener);
        toggleController.onAction(VisibilityListener.Action.HIDE);
        expiryTimer.cancel();
    }

    @Override
    public void onResume() {
        // Listeners are added before the state is computed, so changes after this point are not
        // missed. Deferred tasks run last, once the toggle reflects the current state.
        boostManager.addListener(boostListener);
        vpnManager.addListener(vpnListener);
        toggleController.onAction(VisibilityListener.Action.SHOW);
        boolean checked = toggleController.computeChecked();
        applyState(checked);
        deferredTasks.runPending();
    }

    @Override
    protected void applyState(boolean enabled) {
        super.applyState(enabled);
        updateExpiry();
    }

    private void updateExpiry() {
        // Ticking stops whenever the timer is disabled or privacy is off, and the last status text
        // is left in place.
        if (!boostManager.isEnabled() || !toggleController.computeChecked()) {
            expiryTimer.cancel();
        } else {
            // Reads the timer fresh from BoostTimerManager rather than using the boostManager
            // field.
            BoostTimerManager timerManager = BoostTimerManager.getInstance();
            PrivacyTimer boostTimer = timerManager.getTimer();
            TimeFormatter.FormattedTime expiryTime = boostTimer.formatRemaining(TimeFormatter.AppearanceSpec.NORMAL);
            // A null result sets no text and schedules no next tick, so updates stop until the
            // next state change.
            if (expiryTime != null) {
                String text = getResources()
                                .getString(ResourceMapper.getSettingsStringId(PromoStringKey.v2_mn_pass_expires), expiryTime.text);
                statusView.setText(text);
                expiryTimer.schedule(expiryTime.updateInterval);
            }
        }
    }
}
