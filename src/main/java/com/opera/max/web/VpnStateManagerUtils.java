package com.opera.max.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.ui.listeners.BaseActivity;

import com.opera.max.ui.v2.timeline.DataMode;

/**
 * The VPN permission (VpnService.prepare) and the activities that ask the user for it.
 */
public final class VpnStateManagerUtils {
    private static final int REQUEST_PREPARE_VPN = 0x564e;

    /**
     * The platform lacks the VpnService API (before Android 4.0). Its readers take it negated: the
     * VPN, direct mode and the data-restriction reports need the API.
     */
    public static final boolean vpnApiMissing = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private VpnStateManagerUtils() {
    }

    public static class VpnPreparationException extends Exception {
        public VpnPreparationException(Throwable cause) {
            super(cause);
        }
    }

    /** Told that the VPN may be prepared for the given data mode (null: no particular one). */
    public interface PreparationCallback {
        void onPrepared(DataMode mode) throws VpnPreparationException;
    }

    public interface VpnPreparationController extends PreparationCallback {
    }

    public interface VpnStateAware extends PreparationCallback {
    }

    public interface StateCallback extends PreparationCallback {
    }

    public interface VpnCallback extends PreparationCallback {
    }

    /** The service that runs the VPN. */
    public static Class<?> getServiceClass() {
        return com.opera.max.vpn.NativeVPNService.class;
    }

    /**
     * True while the user still has to grant this app the VPN: before the first approval, or after
     * another app's VPN took it over. A system that cannot answer counts as needing it.
     */
    public static boolean needsPreparation(Context context) {
        try {
            return VpnService.prepare(context) != null;
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static boolean needsVpnConsent(Context context) {
        return needsPreparation(context);
    }

    public static boolean isConnectBlocked(Context context) {
        return needsPreparation(context);
    }

    public static boolean isVpnRestricted(Context context) {
        return needsPreparation(context);
    }

    public static boolean isVpnExcluded(Context context) {
        return needsPreparation(context);
    }

    /** This app holds the VPN permission, so no other app's VPN is the system's one. */
    public static boolean isOwnVpnActive(Context context) {
        return !needsPreparation(context);
    }

    /**
     * An activity that can ask for the VPN permission. Once granted, the VPN starts and
     * onPrepareResult tells the subclass.
     */
    public static class VpnActivity extends BaseActivity implements VpnPreparationController, VpnStateAware,
            StateCallback, VpnCallback {
        private final boolean finishWhenGranted;

        public VpnActivity() {
            this(false);
        }

        protected VpnActivity(boolean finishWhenGranted) {
            this.finishWhenGranted = finishWhenGranted;
        }

        public boolean needsVpnPreparation() {
            return needsPreparation(this);
        }

        public boolean needsVpnApproval() {
            return needsVpnPreparation();
        }

        /**
         * Shows the system's VPN approval when it is needed, else starts the VPN at once. Throws when
         * the system can't show the approval.
         */
        public void prepareVpn(DataMode mode) throws VpnPreparationException {
            Intent intent;
            try {
                intent = VpnService.prepare(this);
            } catch (RuntimeException e) {
                throw new VpnPreparationException(e);
            }
            if (intent == null) {
                onPrepareResult(true);
                return;
            }
            try {
                startActivityForResult(intent, REQUEST_PREPARE_VPN);
            } catch (ActivityNotFoundException | SecurityException e) {
                throw new VpnPreparationException(e);
            }
        }

        public void requestVpn(DataMode mode) throws VpnPreparationException {
            prepareVpn(mode);
        }

        @Override
        public void onPrepared(DataMode mode) throws VpnPreparationException {
            prepareVpn(mode);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_PREPARE_VPN) {
                onPrepareResult(resultCode == Activity.RESULT_OK);
            }
        }

        /** Starts the VPN when it was granted. */
        public void onPrepareResult(boolean grantedVpnAccess) {
            if (grantedVpnAccess) {
                VpnStateManager.startVpn();
            } else {
                VpnStateManager.cancelPendingRequest();
            }
            onApprovalResult(grantedVpnAccess);
            if (grantedVpnAccess && finishWhenGranted) {
                finish();
            }
        }

        public void onApprovalResult(boolean isApproved) {
        }

        /** The approval could not be shown: the connection asked for is dropped. */
        public void handlePreparationFailure() {
            VpnStateManager.cancelPendingRequest();
        }

        public void onPreparationFailed() {
            handlePreparationFailure();
        }
    }

    /** A VpnActivity shown as a dialog; with finishWhenGranted it closes once the VPN is granted. */
    public static class VpnDialogActivity extends VpnActivity {
        public VpnDialogActivity(boolean finishWhenGranted) {
            super(finishWhenGranted);
        }
    }
}
