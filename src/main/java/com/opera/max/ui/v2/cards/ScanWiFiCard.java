/*
 * Shows a card that offers a Wi-Fi scan, with a premium ribbon and an unlock button for users who
 * are neither premium nor freemium. On the home screen the card is visible only while Wi-Fi is
 * connected. Registry priority and category also depend on the current alert from AlertManager.
 * Report-screen weight depends on the Wi-Fi connection and the report parameters. The connectivity
 * listener is added in onResume and removed in onPause. A click goes to the scan report, the Wi-Fi
 * intent or the premium screen, depending on plan and connection.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.net.NetworkInfo;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.AlertManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import app.ui.listeners.WifiNavigation;
import res.Colors;
import res.Drawables;
import res.Strings;
import app.ui.ActivityUtils;

public class ScanWiFiCard extends BaseCard implements CardHost {

    public static CardRegistry.CardItem wifiCardSpec = new CardRegistry.CardRuleBase(ScanWiFiCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // With the feature available and the data mode Wifi, the result is 997 when
            // isWifiSaving is true and 0 otherwise; any other case gives -1.
            return FeatureFlags.isWifiScanAvailable() && state.dataMode == DataMode.Wifi ?
                    (isWifiSaving() ? 997 : 0)
                    : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            // isWifiSaving is evaluated again here, so the category can differ from the one
            // implied by an earlier priority call.
            return isWifiSaving() ? CardRegistry.CardCategory.AlwaysVisible : CardRegistry.CardCategory.Other;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ScanWiFiCard card = (ScanWiFiCard)view;
            card.setPlacement(CardScreen.HomeScreen);
        }
    };

    public static CardFactory.CardProvider wifiRelevanceSpec = new CardFactory.BaseCardProvider(ScanWiFiCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Show WiFi scanning card only if WiFi is active
            return !FeatureFlags.isWifiScanAvailable() || !ConnectivityMonitor.getInstance(context).isWifiConnected() ?
                0.0f : (params.isPrivacy() || params.isWifi() ? 0.5f : 0.25f);
        }
    };

    /**
     * Null until setPlacement runs; only HomeScreen makes updateState toggle visibility.
     */
    private CardScreen placement;

    private boolean connected;
    private ConnectivityMonitor connectivityMonitor;

    @Keep
    public ScanWiFiCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();

        connectivityMonitor = ConnectivityMonitor.getInstance(getContext());

        iconView.setImageResource(Drawables.iconWifi);
        setIconTint(Colors.colorPrimary);
        titleView.setText(Strings.scanWifiTitle);
        messageView.setText(Strings.scanWifiMessage);
        setPrimaryButtonText(Strings.scanButton, new ScanWiFiClickListener2(this));

        // The state is read before updateState so the first visibility check uses the current
        // connection.
        connected = connectivityMonitor.isWifiConnected();
        updateState();
    }

    private static boolean isWifiSaving() {
        AlertManager.Alert alert = AlertManager.getInstance(BoostApplication.getAppContext()).getCurrentAlert();
        // True when an alert exists and is either still running or visible for its type.
        return alert != null && (!alert.isCompleted() || AlertManager.isVisibleFor(alert.getType()));
    }

    private void updateState() {
        PlanManager planManager = PlanManager.getInstance();
        // Users who are neither premium nor freemium get the ribbon, unlock text and alternate
        // button style; otherwise all three are reset.
        if (!planManager.isPremiumOrFreemium()) {
            showRibbon(Strings.premiumRibbon);
            primaryButton.setText(Strings.unlockButton);
            applyPrimaryButtonStyle();
        } else {
            hideRibbon();
            primaryButton.setText(Strings.scanButton);
            resetPrimaryButtonStyle();
        }

        // Visibility follows the connection only on the home screen, and is written only when it
        // changes.
        if (placement == CardScreen.HomeScreen) {
            int value = connected ? VISIBLE : GONE;
            if (getVisibility() != value) {
                setVisibility(value);
            }
        }
    }

    private void onConnectivityChange() {
        boolean newConnected = connectivityMonitor.isWifiConnected();
        if (connected != newConnected) {
            connected = newConnected;
            // Off the home screen, a connectivity change updates only the cached flag and leaves
            // the card as it is.
            if (placement == CardScreen.HomeScreen) {
                updateState();
            }
        }
    }

    @SuppressWarnings("unused")
    public static void onNetworkChanged(ScanWiFiCard object, NetworkInfo networkInfo) {
        // The NetworkInfo argument is ignored; onConnectivityChange queries the monitor again.
        object.onNetworkUpdate(networkInfo);
    }

    @SuppressWarnings("unused")
    public static void onButtonClick(ScanWiFiCard object, View v) {
        object.handleClick(v);
    }

    private void handleClick(View v) {
        Context context = v.getContext();

        PlanManager planManager = PlanManager.getInstance();
        // Premium or freemium users go to the scan report when connected and to the Wi-Fi intent
        // otherwise; everyone else goes to the premium screen.
        if (planManager.isPremiumOrFreemium()) {
            if (connected) {
                WifiNavigation.openWifiScanReport(context);
            } else {
                ActivityUtils.startActivityWithEnterTransition(context, BoostNotificationManager.getWifiIntent(context));
            }
        } else {
            PremiumActivity.start(context);
        }
    }

    private void onNetworkUpdate(NetworkInfo it) {
        onConnectivityChange();
    }

    @Override
    public void setHost(Object extra) {
    }

    @Override
    public void onPause() {
        connectivityMonitor.removeListener(connectionListener);
    }

    @Override
    public void onResume() {
        connectivityMonitor.addListener(connectionListener);
        // Unlike onConnectivityChange, this always re-reads the connection and calls updateState,
        // so plan changes made while paused are also shown.
        connected = connectivityMonitor.isWifiConnected();
        updateState();
    }

    @Override
    public void onDestroy() {
    }

    public void setPlacement(CardScreen placement) {
        if (this.placement != placement) {
            this.placement = placement;
            updateState();
        }
    }

    /**
     * One instance is kept so onPause removes exactly the listener that onResume added.
     */
    private final ConnectivityMonitor.NetworkListener connectionListener =
        new ScanWiFiCardNetworkListener(this);
}
