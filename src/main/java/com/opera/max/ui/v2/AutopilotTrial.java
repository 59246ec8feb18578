package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.web.Autopilot;
import com.opera.max.web.VpnStateManager;

/**
 * The savings that the autopilot introduction sets up: once the user has chosen how to save, the
 * trial is recorded as started and the savings' start is pending until the introduction ends.
 * Autopilot itself is turned on only where its option is chosen.
 */
final class AutopilotTrial {
    private AutopilotTrial() {
    }

    static void setStarted(boolean started) {
        Autopilot.getInstance().setTrialStarted(started);
    }

    static void setPending(boolean pending) {
        Autopilot.getInstance().setPending(pending);
    }

    /**
     * Turns the savings on: the VPN starts and no longer counts as disconnected by the user. With
     * onlyIfPending it does so only when the introduction left them pending.
     */
    static void start(Context context, boolean onlyIfPending) {
        if (onlyIfPending && !Autopilot.getInstance().isPending()) {
            return;
        }
        setPending(false);
        SettingsFacade.setDisconnectedByUser(context, false);
        VpnStateManager.startVpn();
    }
}
