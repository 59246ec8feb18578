/*
 * Shows a compact button card for Wi-Fi scanning whose tints follow whether Wi-Fi is connected. On
 * the home screen the card also hides itself while Wi-Fi is disconnected. A connectivity listener
 * is added in onResume and removed in onPause, and network events arrive through the static
 * onNetworkChanged and lead to refreshConnectivity. A click shows the unlock dialog to users who
 * are neither premium nor freemium, opens the scan report when connected, and otherwise shows a
 * dialog with a dismiss button.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import app.dialogs.UnlockAppMgmtDialog;
import app.ui.listeners.WifiNavigation;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import app.ui.ActivityUtils;
import app.ui.TintUtils;

public class ScanWiFiButtonCard extends FrameLayout implements CardHost {

    private ConnectivityMonitor connectivityMonitor;

    private AppCompatImageView iconView;
    private View button;

    /**
     * Null until setPlacement runs; only HomeScreen lets updateIcons change the card's visibility.
     */
    private CardScreen placement;

    /**
     * Cached Wi-Fi state, read in initViews and updated only by refreshConnectivity.
     */
    private boolean connected;

    public static CardRegistry.CardItem buttonSpec = new CardRegistry.CardRuleBase(ScanWiFiButtonCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Returns 997 only when the scan feature is available and the data mode is Wifi; every
            // other case gets -1.
            return FeatureFlags.isWifiScanAvailable() &&
                state.dataMode == DataMode.Wifi ?
                    997 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ScanWiFiButtonCard card = (ScanWiFiButtonCard)view;
            // setPlacement calls updateIcons, which can hide the card right away if Wi-Fi is not
            // connected.
            card.setPlacement(CardScreen.HomeScreen);
        }
    };

    @Keep
    public ScanWiFiButtonCard(Context context) {
        super(context);
        // Views are built in the constructor, so setPlacement and the listeners always find them
        // ready.
        initViews();
    }

    /**
     * Static entry points used by the listener objects; each forwards to a private instance
     * method.
     */
    @SuppressWarnings("unused")
    public static void onDialogButtonClick(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

    @SuppressWarnings("unused")
    public static void onButtonClick(ScanWiFiButtonCard card, View view) {
        card.handleClick(view);
    }

    @SuppressWarnings("unused")
    public static void onNetworkChanged(ScanWiFiButtonCard card, NetworkInfo networkInfo) {
        card.onConnectivityChanged(networkInfo);
    }

    private void initViews() {
        View.inflate(getContext(), Layouts.layoutWifiButtonCard, this);
        connectivityMonitor = ConnectivityMonitor.getInstance(getContext());

        iconView = (AppCompatImageView)findViewById(Ids.icon);
        button = findViewById(Ids.button);

        iconView.setImageResource(Drawables.iconWifi);

        TextView textView = (TextView)findViewById(Ids.title);
        textView.setText(Strings.scanWifiTitle);

        button.setOnClickListener(new ScanWiFiClickListener(this));

        // The state is read before the first updateIcons so the first tint is correct. placement
        // is still null here, so visibility is left alone.
        connected = connectivityMonitor.isWifiConnected();
        updateIcons();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void handleClick(View v) {
        Context context = getContext();
        PlanManager planManager = PlanManager.getInstance();

        if (!planManager.isPremiumOrFreemium()) {
            Activity activity = ActivityUtils.getActivity(context);
            // The unlock dialog appears only when the hosting activity is a MainActivity;
            // otherwise the click does nothing.
            if (activity instanceof MainActivity) {
                UnlockAppMgmtDialog.showUnlockDialog((MainActivity) activity);
            }
        } else {
            if (connected) {
                WifiNavigation.openWifiScanReport(context);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The dialog layout is inflated without a parent and handed to the AlertDialog as
                // its view.
                View dialogView = inflater.inflate(Layouts.layoutWifiDialog, null, false);
                AppCompatImageView imageView = (AppCompatImageView) dialogView.findViewById(Ids.dialogIcon);
                imageView.setImageDrawable(DrawableHelper.getTintedDrawable(context, Drawables.iconWifiDialog, Dimens.iconSize, Colors.colorPrimary));
                ((TextView) dialogView.findViewById(Ids.dialogTitle)).setText(Strings.wifiDialogTitle);
                ((TextView) dialogView.findViewById(Ids.dialogMessage)).setText(Strings.wifiDialogMessage);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                builder.setView(dialogView);
                builder.setPositiveButton(Strings.dismissButton, new ScanWiFiDismissListener());
                builder.create().show();
            }
        }
    }

    /**
     * The NetworkInfo argument is ignored, and the state is queried again from the monitor.
     */
    private void onConnectivityChanged(NetworkInfo networkInfo) {
        refreshConnectivity();
    }

    private void refreshConnectivity() {
        boolean newConnected = connectivityMonitor.isWifiConnected();
        // Re-tints only when the connected state actually changes.
        if (connected != newConnected) {
            connected = newConnected;
            updateIcons();
        }
    }

    private void updateIcons() {
        // Connected gives primary and secondary colours, and disconnected gives the disabled
        // colour for both.
        int iconColor = ContextCompat.getColor(getContext(), connected ?
                Colors.colorPrimary : Colors.colorDisabled);
        int buttonColor = ContextCompat.getColor(getContext(), connected ?
                Colors.colorSecondary : Colors.colorDisabled);

        TintUtils.setImageTintColor(iconView, iconColor);
        TintUtils.setBackgroundTintColor(button, buttonColor);

        if (placement == CardScreen.HomeScreen) {
            int value = connected ? VISIBLE : GONE;
            // Visibility is set only when it differs from the current value.
            if (getVisibility() != value) {
                setVisibility(value);
            }
        }
    }

    @Override
    public void setHost(Object extra) {
    }

    @Override
    public void onPause() {
        // Must pair with the addListener in onResume so events stop while paused.
        connectivityMonitor.removeListener(connectionListener);
    }

    @Override
    public void onResume() {
        connectivityMonitor.addListener(connectionListener);
        // Picks up any change that happened while the listener was removed.
        refreshConnectivity();
    }

    @Override
    public void onDestroy() {
    }

    public void setPlacement(CardScreen placement) {
        if (this.placement != placement) {
            this.placement = placement;
            updateIcons();
        }
    }

    /**
     * Created once, so the same instance is passed to both addListener and removeListener.
     */
    private final ConnectivityMonitor.NetworkListener connectionListener = new ScanWiFiButtonNetworkListener(this);
}
