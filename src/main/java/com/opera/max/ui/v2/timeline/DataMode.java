package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.os.Bundle;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.web.NetworkState;

/**
 * The network whose data a screen shows: mobile, Wi-Fi or both. Travels between screens as an
 * extra (writeTo / fromIntent / fromBundle) under its name.
 */
public enum DataMode {
    Mobile(NetworkState.CarrierType.CARRIER_CELLULAR),
    Wifi(NetworkState.CarrierType.CARRIER_WIFI),
    Both(NetworkState.CarrierType.CARRIER_CELLULAR, NetworkState.CarrierType.CARRIER_WIFI);

    private static final String EXTRA_KEY = "com.opera.max.ui.v2.timeline.DataMode";

    private final NetworkState.CarrierType[] carriers;

    DataMode(NetworkState.CarrierType... carriers) {
        this.carriers = carriers;
    }

    public boolean isMobile() {
        return this == Mobile;
    }

    public boolean isWifi() {
        return this == Wifi;
    }

    public boolean includesMobile() {
        return this != Wifi;
    }

    /**
     * Mobile reads the second savings flag of a network snapshot, the other modes the first.
     */
    public boolean isSecondary() {
        return this == Mobile;
    }

    /**
     * True when the timeline shows this mode (see UiUtils.isTimelineVisible).
     */
    public boolean isSupported() {
        return UiUtils.isTimelineVisible(this);
    }

    /**
     * A copy, so callers may change the array.
     */
    public NetworkState.CarrierType[] getCarriers() {
        return carriers.clone();
    }

    public boolean acceptsCarrier(NetworkState.CarrierType carrier) {
        for (NetworkState.CarrierType c : carriers) {
            if (c == carrier)
                return true;
        }
        return false;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        writeTo(bundle);
        return bundle;
    }

    public void writeTo(Bundle bundle) {
        bundle.putString(EXTRA_KEY, name());
    }

    public void writeTo(Intent intent) {
        intent.putExtra(EXTRA_KEY, name());
    }

    public static DataMode fromIntent(Intent intent, DataMode defaultMode) {
        return intent == null ? defaultMode : fromBundle(intent.getExtras(), defaultMode);
    }

    /**
     * defaultMode when the bundle is null or holds no mode.
     */
    public static DataMode fromBundle(Bundle bundle, DataMode defaultMode) {
        String name = bundle != null ? bundle.getString(EXTRA_KEY) : null;
        if (name != null) {
            for (DataMode mode : values()) {
                if (mode.name().equals(name))
                    return mode;
            }
        }
        return defaultMode;
    }
}
