/*
 * On create, registers a VPN state listener and checks the controller. If it is disconnected, the
 * controller's pending dialog is shown with this activity; otherwise the activity finishes at
 * once. Later state changes finish it when the controller reports a disconnect reason. The
 * listener is removed in onDestroy.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.global.R;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManagerUtils;

/**
 * Connects the VPN for the device maker's modes: asks for the VPN approval when needed, shows the
 * progress and closes once the VPN is on.
 */
public class OemVpnConnectActivity extends VpnStateManagerUtils.VpnActivity {
    /**
     * Carries Mode.name(); nothing in this class reads it back.
     */
    private static final String EXTRA_MODE = "OemVpnConnectActivity.MODE";

    public enum Mode {
        CONNECTING
    }

    /**
     * Held in a field so the same instance can be removed in onDestroy.
     */
    private final VpnStateController.StateListener stateListener = this::onVpnStateChanged;

    public static void start(Context context) {
        start(context, Mode.CONNECTING);
    }

    public static void start(Context context, Mode mode) {
        Intent intent = new Intent(context, OemVpnConnectActivity.class).putExtra(EXTRA_MODE, mode.name());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oem_vpn_connect_activity);
        VpnStateController controller = VpnStateController.getInstance(this);
        controller.addListener(stateListener);
        // Only a disconnected VPN needs the dialog. In any other state there is nothing to do
        // here.
        if (controller.isDisconnected()) {
            controller.showPendingDialog(this, this, null);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        VpnStateController.getInstance(this).removeListener(stateListener);
        super.onDestroy();
    }

    private void onVpnStateChanged() {
        // Any reported disconnect reason closes the screen.
        if (VpnStateController.getInstance(this).hasDisconnectReason()) {
            finish();
        }
    }
}
