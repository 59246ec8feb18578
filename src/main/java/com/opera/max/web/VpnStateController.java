/*
 * Tracks a bitmask of reasons why the VPN is not, or cannot be, connected, and turns the first of
 * them into a dialog or action. register() subscribes to the settings, VPN, tethering, third-party
 * VPN, background-data and battery-optimization sources, computes every bit once and publishes the
 * result. After that, applyFlags re-reads only the bits a source names, stores the new mask in
 * vpnFlags, and when any bit changed it writes the DISCONNECTED state and fires the registered
 * StateListeners. The public static update methods let outside code ask for particular bits to be
 * re-read.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.ui.ActivityUtils;
import res.Strings;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.VpnNotSupportedActivity;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;

public class VpnStateController {

    public enum State {
        CONNECTED,
        DISCONNECTED,
    }

    private static VpnStateController instance;

    private static final int FIRST_ERROR = 1;
    private static final int ANDROID_TETHERING = 16;

    /**
     * Each adapter holds this controller; register() attaches all of them and unregister()
     * detaches them.
     */
    private final VpnStateManager.VpnStatusListener vpnStateListener = new VpnStateAdapter(this);
    private final VpnStateManager.VpnModeListener vpnConnectionListener = new ServiceStateAdapter(this);
    private final TetheringManager.TetherListener tetherListener = new ConnectionCallbackAdapter(this);
    private final ThirdPartyVpnManager.ThirdPartyVpnListener thirdPartyListener = new ThirdPartyVpnAdapter(this);
    private final DataRestrictionMonitor.StateListener dataListener = new DataStateAdapter(this);
    private final AppSettings.SettingsListenerAdapter uiChangeListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey key, boolean value) {
            // The geoip key affects only bit 4.
            if (key == AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED) {
                applyFlags(4);
                return;
            }
            // Bit 8 also reads DISCONNECTED_BY_USER, so both 128 and 8 are re-read when it
            // changes.
            if (key == AppSettings.SettingKey.DISCONNECTED_BY_USER) {
                applyFlags(128, 8);
                return;
            }
            return;
        }
    };
    private final BatteryOptimizationManager.WhitelistListener proxyListener = new VpnOwnerForwarder(this);

    /**
     * uiState both feeds bits 4, 8 and 128 and receives the DISCONNECTED state that applyFlags
     * writes.
     */
    private final AppSettings uiState;
    private final TetheringManager tethering;
    private final DataRestrictionMonitor bgDataManager;
    private final TimerRegistry listeners = new TimerRegistry();

    /**
     * Cached mask as of the last applyFlags or register; stays 0 until register() runs. getState
     * and computeFlags do not read it.
     */
    private int vpnFlags;

    /**
     * Takes the singletons only and attaches no listeners; the mask is not tracked until
     * register().
     */
    public VpnStateController(Context context) {
        uiState = AppSettings.getInstance(context);
        tethering = TetheringManager.getInstance(context);
        bgDataManager = DataRestrictionMonitor.getInstance(context);
    }

    /**
     * These wrappers let other classes re-read a named bit through the private setters.
     */
    public static void updateFlag256(VpnStateController monitor) {
        monitor.setFlag256();
    }

    public static void updateFlags2And8(VpnStateController monitor) {
        monitor.setFlags2And8();
    }

    public static void updateFlag32(VpnStateController monitor) {
        monitor.setFlag32();
    }

    public static void updateFlag8(VpnStateController monitor) {
        monitor.setFlag8();
    }

    public static void updateFlag16(VpnStateController monitor) {
        monitor.setFlag16();
    }

    public static void updateFlag64(VpnStateController monitor) {
        monitor.setFlag64();
    }

    public static synchronized VpnStateController getInstance(Context context) {
        if (instance == null) {
            instance = new VpnStateController(context);
        }
        return instance;
    }

    /**
     * Unlike getInstance, returns null when no controller has been created yet.
     */
    public static synchronized VpnStateController peekInstance() {
        return instance;
    }

    /**
     * Bit meanings: 1 native library not loaded, 2 VPN unsupported, 4 periodic geoip check on, 8
     * VPN inactive or still needing the user's consent, 16 tethering, 32 third-party VPN active,
     * 64 background data blocked, 128 disconnected by user, 256 ignoring battery optimizations.
     * Any other value reads as inactive.
     */
    private boolean isFlagActive(int flag) {
        // Each case asks its source afresh each time it runs; nothing is cached here.
        boolean notDataGate;
        switch (flag) {
            case FIRST_ERROR:
                notDataGate = !BoostApplication.isNativeLoaded();
                return notDataGate;
            case 2:
                notDataGate = !VpnStateManager.isVpnSupported();
                return notDataGate;
            case 4:
                notDataGate = uiState.getSetting(AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED);
                return notDataGate;
            case ANDROID_TETHERING:
                notDataGate = tethering.isTetheringEnabled();
                return notDataGate;
            case 32:
                notDataGate = ThirdPartyVpnManager.getInstance().isActive();
                return notDataGate;
            case 64:
                notDataGate = bgDataManager.isDataBlockedEnabled();
                return notDataGate;
            case 128:
                notDataGate = uiState.getSetting(AppSettings.SettingKey.DISCONNECTED_BY_USER);
                return notDataGate;
            case 256:
                notDataGate = BatteryOptimizationManager.getInstance().isIgnoringBatteryOptimizations();
                return notDataGate;
            case 8:
                // With the user-disconnected setting on, only an inactive VPN sets bit 8. A
                // pending consent counts only when that setting is off.
                notDataGate = !VpnStateManager.isVpnActive() || (!uiState.getSetting(AppSettings.SettingKey.DISCONNECTED_BY_USER) && VpnStateManagerUtils.needsVpnConsent(BoostApplication.getAppContext()));
                return notDataGate;
            default:
                return false;
        }
    }

    private void setFlag8() {
        applyFlags(8);
    }

    private void setFlag16() {
        applyFlags(16);
    }

    private void setFlag32() {
        applyFlags(32);
    }

    private void setFlag64() {
        applyFlags(64);
    }

    private void setFlag256() {
        applyFlags(256);
    }

    private void setFlags2And8() {
        applyFlags(2, 8);
    }

    /**
     * Only the named bits are compared; the others keep their cached value. Example: vpnFlags 80
     * (16 and 64) and tethering now off, so applyFlags(16) clears bit 16, leaving 64. changed is
     * true, DISCONNECTED stays true and the listeners fire.
     */
    private void applyFlags(int... flags) {
        if (flags != null && flags.length > 0) {
            boolean changed = false;
            for (int flag : flags) {
                int currentVal = vpnFlags & flag;
                // Every caller passes single bits, so equality with flag means that bit is set.
                boolean isEnabled = currentVal == flag;
                boolean shouldEnable = isFlagActive(flag);
                if (shouldEnable && !isEnabled) {
                    vpnFlags |= flag;
                    changed = true;
                }
                else if (!shouldEnable && isEnabled) {
                    vpnFlags &= ~flag;
                    changed = true;
                }
            }
            // When no bit flipped, nothing is written and no listener fires, so repeated events
            // for the same state are silent.
            if (changed) {
                uiState.setState(AppSettings.StateKey.DISCONNECTED, vpnFlags != 0);
                listeners.fireAll();
            }
        }
    }

    public void addListener(StateListener listener) {
        listeners.add(new StateNotifier(listener));
    }

    /**
     * Acts on only the highest-priority active reason, in the order 1, 2, 4, 16, 32, 64, 256, 8,
     * and returns that one bit, or 0 when none is active. Bit 128 has no branch. Example:
     * tethering on and background data blocked together launch only the tethering dialog and
     * return 16.
     */
    public int showPendingDialog(Context context, VpnStateManagerUtils.PreparationCallback onVpnPreparedCallback, DataMode mode) {
        int dialogReason = 0;
        // The user-disconnected setting is cleared before any bit is checked.
        SettingsFacade.setDisconnectedByUser(context, false);
        if(isFlagActive(1)) {
            DialogRestartPhone.launch(context);
            dialogReason |= 1;
        }
        else if(isFlagActive(2)) {
            VpnNotSupportedActivity.start(context);
            dialogReason |= 2;
        }
        else if(isFlagActive(4)) {
            Context themedContext = ActivityUtils.createThemedContext(context);
            String text = context.getResources().getString(Strings.geoipCheckEnabledMessage);
            Toast.makeText(themedContext, text, Toast.LENGTH_LONG).show();
            dialogReason |= 4;
        }
        else if(isFlagActive(16)) {
            DialogDisableTethering.launch(context);
            dialogReason |= 16;
        }
        else if(isFlagActive(32)) {
            DialogDisableThirdPartyVpn.launch(context);
            dialogReason |= 32;
        }
        else if(isFlagActive(64)) {
            DialogEnableBgData.launch(context);
            dialogReason |= 64;
        }
        else if(isFlagActive(256)) {
            BatteryOptimizationManager.getInstance().requestIgnoreBatteryOptimizations(context);
            dialogReason |= 256;
        }
        else if(isFlagActive(8)) {
            // The callback or connect screen runs only if the VPN still needs the user's consent
            // after startVpn; bit 8 is returned either way.
            VpnStateManager.startVpn();
            if (VpnStateManagerUtils.needsVpnConsent(context)) {
                if (onVpnPreparedCallback != null) {
                    try {
                        onVpnPreparedCallback.onPrepared(mode);
                    }
                    catch (VpnStateManagerUtils.VpnPreparationException e) {
                        DialogRestartPhone.launch(context);
                    }
                }
                else {
                    Intent intent = BoostNotificationManager.getConnectIntent(context);
                    ActivityUtils.startActivitySafely(context, intent);
                }
            }
            dialogReason |= 8;
        }
        // A caller can tell from the single bit which dialog or action was started.
        return dialogReason;
    }

    /**
     * Re-reads all nine bits from their sources, regardless of vpnFlags. Example: tethering plus
     * an active third-party VPN gives 16 | 32 = 48.
     */
    public int computeFlags() {
        int result = 0;
        result |= (!isFlagActive(FIRST_ERROR) ? 0 : FIRST_ERROR);
        result |= (!isFlagActive(2) ? 0 : 2);
        result |= (!isFlagActive(4) ? 0 : 4);
        result |= (!isFlagActive(8) ? 0 : 8);
        result |= (!isFlagActive(ANDROID_TETHERING) ? 0 : ANDROID_TETHERING);
        result |= (!isFlagActive(32) ? 0 : 32);
        result |= (!isFlagActive(64) ? 0 : 64);
        result |= (!isFlagActive(128) ? 0 : 128);
        return result |
        (!isFlagActive(256) ? 0 : 256);
    }

    /**
     * Recomputes every bit on each call, so it is current even before register() or between
     * events.
     */
    public State getState() {
        return hasDisconnectReason() ? State.DISCONNECTED : State.CONNECTED;
    }

    public boolean hasDisconnectReason() {
        return computeFlags() != 0;
    }

    public boolean isDisconnected() {
        return getState() == State.DISCONNECTED;
    }

    /**
     * Listeners are wrapped in StateNotifier on add, so removal goes by the listener that the
     * notifier was built around.
     */
    public void removeListener(StateListener listener) {
        listeners.removeByOwner(listener);
    }

    /**
     * Wraps a StateListener so the TimerRegistry can run it when fireAll is called.
     */
    private static class StateNotifier extends ListenerTask {
        public StateNotifier(StateListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((StateListener) getListener()).onStateChanged();
        }
    }

    public interface StateListener {
        void onStateChanged();
    }

    /**
     * The listeners are attached before the first computeFlags, so a change that lands after this
     * point is caught through applyFlags.
     */
    public void register() {
        uiState.addListener(uiChangeListener);
        VpnStateManager vpnState = VpnStateManager.getInstance(BoostApplication.getAppContext());
        vpnState.addStatusListener(vpnStateListener);
        vpnState.addModeListener(vpnConnectionListener);
        tethering.addListener(tetherListener);
        ThirdPartyVpnManager.getInstance().addListener(thirdPartyListener);
        bgDataManager.addListener(dataListener);
        BatteryOptimizationManager.getInstance().addListener(proxyListener);
        // The first full read replaces whatever mask was left, and the state is published and
        // listeners fired even when nothing differs.
        vpnFlags = computeFlags();
        uiState.setState(AppSettings.StateKey.DISCONNECTED, vpnFlags != 0);
        listeners.fireAll();
    }

    /**
     * Detaches the same seven listeners that register attached. vpnFlags and the DISCONNECTED
     * state keep their last values.
     */
    public void unregister() {
        BatteryOptimizationManager.getInstance().removeListener(proxyListener);
        uiState.removeListener(uiChangeListener);
        VpnStateManager vpnState = VpnStateManager.getInstance(BoostApplication.getAppContext());
        vpnState.removeStatusListener(vpnStateListener);
        vpnState.removeModeListener(vpnConnectionListener);
        tethering.removeListener(tetherListener);
        ThirdPartyVpnManager.getInstance().removeListener(thirdPartyListener);
        bgDataManager.removeListener(dataListener);
    }
}
