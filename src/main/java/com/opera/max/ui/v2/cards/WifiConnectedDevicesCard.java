/*
 * Builds a card that summarises the devices found on the connected Wi-Fi network and keeps that
 * summary current while the card is resumed. onResume registers one listener with
 * ConnectivityMonitor and PlanManager plus a scan listener, then calls refresh; onPause removes
 * those same three registrations. refresh either shows a no-Wi-Fi message and hides the button, or
 * turns the scanner's known vendor devices, after removeSelfDevice, into a sorted DeviceList and
 * writes their count and comma-joined names into the message. The static notifyRefresh,
 * handleNetworkChange and handleClick let outside listener objects drive a given card instance.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.net.NetworkInfo;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.WifiConnectedDevicesActivity;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiDeviceScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists by name the devices the last scan found on the current Wi-Fi network, the phone itself
 * left out. It is redrawn on every scan event, network change and plan change; the button opens
 * the full device list.
 */
public class WifiConnectedDevicesCard extends BaseCard implements CardHost {
    public static CardFactory.CardProvider wifiConnectedDevicesProvider = new CardFactory.BaseCardProvider(WifiConnectedDevicesCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // The report must be about Wi-Fi and a Wi-Fi connection must be live right now, or the
            // weight is 0.
            return params.isWifi() && ConnectivityMonitor.getInstance(context).isWifiConnected() ? 0.25f : 0;
        }
    };

    /**
     * The devices of one scan in display order.
     */
    public static class DeviceList {
        public static class Device {
            public final WifiDeviceScanner.ScannedDevice device;
            public final String name;

            Device(Context context, WifiDeviceScanner.ScannedDevice device) {
                this.device = device;
                // The host name when hasDifferentName is true, else the vendor name looked up with
                // the context; this one name is used for both sorting and the message.
                this.name = device.hasDifferentName() ? device.getHostName() : device.getVendorName(context);
            }
        }

        public final List<Device> devices = new ArrayList<>();

        DeviceList(Context context, List<WifiDeviceScanner.ScannedDevice> scanned) {
            // A null scan gives an empty list, which refresh shows as a count of 0 with no names.
            if (scanned != null) {
                for (WifiDeviceScanner.ScannedDevice device : scanned)
                    devices.add(new Device(context, device));
            }
            Collections.sort(devices, new WifiDeviceComparator());
        }

        /**
         * The gateway first, then by name, then by address.
         */
        public static int compareDevices(Device first, Device second) {
            // Example: a gateway named "zeta" sorts before "Alpha"; among non-gateways "alpha"
            // comes before "Beta" because case is ignored, and two devices both named "tv" are
            // ordered by address.
            if (first.device.isGateway != second.device.isGateway)
                return first.device.isGateway ? -1 : 1;
            int byName = String.CASE_INSENSITIVE_ORDER.compare(first.name, second.name);
            return byName != 0 ? byName : first.device.getAddress().compareTo(second.device.getAddress());
        }
    }

    private final WifiConnectedDevicesCardListener listener = new WifiConnectedDevicesCardListener(this);
    private final WifiDeviceScanner.ScanListener scanListener = new WifiDeviceScanner.ScanListener() {
        @Override
        public void onEvent(WifiDeviceScanner.ScanEvent event) {
            // Only scan events trigger a redraw; progress updates are ignored, so the text changes
            // once per event and not during a scan.
            refresh();
        }

        @Override
        public void onProgress(WifiDeviceScanner.ScanProgress progress) {
        }
    };

    @Keep
    public WifiConnectedDevicesCard(Context context) {
        super(context);
    }

    /**
     * The card argument is unused; the device list opens from the clicked view's context.
     */
    public static void handleClick(WifiConnectedDevicesCard card, View view) {
        WifiConnectedDevicesActivity.launch(view.getContext());
    }

    public static void notifyRefresh(WifiConnectedDevicesCard card) {
        card.refresh();
    }

    /**
     * The NetworkInfo is not read; refresh asks ConnectivityMonitor for the current state instead.
     */
    public static void handleNetworkChange(WifiConnectedDevicesCard card, NetworkInfo networkInfo) {
        card.refresh();
    }

    private void refresh() {
        Context context = getContext();
        // Returning early skips the scanner, so the old device list is replaced by the no-Wi-Fi
        // text; the button hidden here is shown again by the next connected refresh.
        if (!ConnectivityMonitor.getInstance(context).isWifiConnected()) {
            messageView.setText(R.string.v2_connected_devices_no_wifi);
            primaryButton.setVisibility(GONE);
            return;
        }
        WifiDeviceScanner scanner = WifiDeviceScanner.getInstance(context);
        DeviceList list = new DeviceList(context, WifiDeviceScanner.removeSelfDevice(scanner.getKnownVendorDevices()));
        StringBuilder names = new StringBuilder();
        for (DeviceList.Device device : list.devices) {
            if (names.length() > 0)
                names.append(", ");
            names.append(device.name);
        }
        // The size serves as both the plural selector and the first format argument, followed by
        // the joined names; for example, devices "Printer" and "TV" give a count of 2 and
        // "Printer, TV".
        messageView.setText(getResources().getQuantityString(R.plurals.v2_connected_devices_found,
                list.devices.size(), list.devices.size(), names));
        primaryButton.setVisibility(VISIBLE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_wifi_devices);
        titleView.setText(R.string.v2_connected_devices_title);
        // No message is set here; it first appears when onResume calls refresh.
        setPrimaryButtonText(R.string.v2_see_details, new WifiConnectedDevicesClickListener(this));
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
        Context context = getContext();
        // Listeners are added before refresh, so a change that arrives right after the first draw
        // still causes a redraw.
        ConnectivityMonitor.getInstance(context).addListener(listener);
        PlanManager.getInstance().addPlanListener(listener);
        WifiDeviceScanner.getInstance(context).addListener(scanListener);
        refresh();
    }

    @Override
    public void onPause() {
        Context context = getContext();
        // Removal uses the same final field instances that onResume added.
        ConnectivityMonitor.getInstance(context).removeListener(listener);
        PlanManager.getInstance().removePlanListener(listener);
        WifiDeviceScanner.getInstance(context).removeListener(scanListener);
    }

    @Override
    public void onDestroy() {
    }
}
