/*
 * Card that starts a scan of connected devices, locked unless PlanManager reports a premium or
 * freemium plan. While resumed, a ConnectedDevicesRefreshCallback is registered with PlanManager,
 * and onPause removes it. onResume also calls refreshScanState so the ribbon matches the plan at
 * once. handleCardClick forwards to onScanClick, which either offers the unlock dialog, asks for
 * Wi-Fi, or opens the Wi-Fi scan report.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import app.dialogs.UnlockAppMgmtDialog;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableIds;
import res.LayoutIds;
import app.resources.ResourceIds;
import res.ViewIds;
import app.ui.ActivityUtils;
import app.ui.listeners.WifiNavigation;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;

public class ConnectedDevicesScanCard extends BaseCard implements CardHost {
    /**
     * A single listener instance is kept so that the same object is added in onResume and removed
     * in onPause.
     */
    private final PlanManager.PlanListener networkStateListener =
            new ConnectedDevicesRefreshCallback(this);

    /**
     * Starts false, so until the first refresh the card counts as unlocked and shows no locked
     * ribbon.
     */
    private boolean scanDisabled;

    private void refreshScanState() {
        boolean isPremium = PlanManager.getInstance().isPremiumOrFreemium();

        // The ribbon changes only when the lock state flips. On a first refresh with a premium
        // plan both sides are false and nothing happens. Without premium, scanDisabled becomes
        // true and the locked ribbon is shown, and a later upgrade hides it.
        if (scanDisabled != !isPremium) {
            scanDisabled = !isPremium;

            if (!isPremium) showRibbon(ResourceIds.lockedRibbon);
            else hideRibbon();

        }
    }

    public static void onDialogButtonClick(DialogInterface self, int which) {
        dismissDialog(self, which);
    }

    /**
     * The button index is ignored; any button simply dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface self, int which) {
        self.dismiss();
    }

    public static void updateScanState(ConnectedDevicesScanCard self) {
        self.refreshScanState();
    }

    public static void handleCardClick(ConnectedDevicesScanCard self, View view) {
        self.onScanClick(view);
    }

    @Keep
    public ConnectedDevicesScanCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(DrawableIds.connectedDevicesIcon);
        setIconTint(ColorRes.accentColor);

        titleView.setText(ResourceIds.connectedDevicesCardTitle);
        messageView.setText(ResourceIds.connectedDevicesCardMessage);

        setPrimaryButtonText(ResourceIds.scanNow, new ConnectedDevicesScanCardClickListener(this));
    }

    @Override
    public void onPause() {
        PlanManager.getInstance().removePlanListener(networkStateListener);
    }

    @Override
    public void onResume() {
        PlanManager.getInstance().addPlanListener(networkStateListener);
        refreshScanState();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setHost(Object data) {
    }

    private void onScanClick(View view) {
        Context context = getContext();
        boolean premium = PlanManager.getInstance().isPremiumOrFreemium();
        // Without premium, the unlock dialog appears only when the host activity is a
        // MainActivity; in any other host the tap does nothing.
        if (!premium) {
            Activity activity = ActivityUtils.getActivity(context);
            if (activity instanceof MainActivity) {
                UnlockAppMgmtDialog.showUnlockDialog((MainActivity) activity);
            }
        } else {
            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(context);
            boolean wifiConnected = connectivityMonitor.isWifiConnected();
            // When Wi-Fi is not connected, a dialog with a tinted Wi-Fi icon asks the user to
            // connect. Its only button is OK, handled by ConnectedDevicesScanDialogListener.
            if (!wifiConnected) {
                View layout = LayoutInflater.from(context)
                        .inflate(LayoutIds.connectedDevicesDialogLayout, null, false);
                AppCompatImageView iconView = layout.findViewById(ViewIds.dialogIcon);
                iconView.setImageDrawable(DrawableHelper.getTintedDrawable(context,
                        DrawableIds.wifiIcon, DimenRes.iconSize, ColorRes.accentColor));
                TextView messageView = layout.findViewById(ViewIds.dialogTitle);
                messageView.setText(ResourceIds.connectToWifiForScan);

                TextView notShowAgainView = layout.findViewById(ViewIds.dialogMessage);
                notShowAgainView.setText(ResourceIds.notAskAgain);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                builder.setView(layout);
                builder.setPositiveButton(ResourceIds.okAllCaps, new ConnectedDevicesScanDialogListener());

                builder.create().show();
            } else {
                // With premium and Wi-Fi connected, the scan report opens directly.
                WifiNavigation.openWifiScanReport(context);
            }
        }
    }
}
