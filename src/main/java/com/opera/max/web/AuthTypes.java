/*
 * Wraps Wi-Fi and location access behind one lazily created instance that holds the application
 * context, the WifiManager and, only on devices with location hardware, a LocationManager.
 * Connection info, SSID, scan lookup and configured networks are read through it, and the scan and
 * configured-network reads are gated on location being usable. Permission handling runs as a loop.
 * checkAndRequestLocation picks the first missing location permission and may show a rationale
 * dialog, whose nested listener classes route clicks back into static handlers.
 * onRequestPermissionsResult then records the outcome and calls checkAndRequestLocation again
 * until location is available. Band and HostState turn raw frequencies and security codes into
 * enums.
 */
package com.opera.max.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.ui.listeners.BaseActivity;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import app.resources.ResourceIds;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.cards.PermissionResultCallback;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.List;

public class AuthTypes {
    private static AuthTypes instance = null;
    private final Context appContext;
    private final LocationManager locationManager;
    private final WifiManager wifiManager;

    public enum Band {
        Unknown,
        Band_24GHz,
        Band_5GHz,
        Band_6GHz;

        /**
         * Frequencies are in MHz and are tested for 6 GHz first, then 5 GHz, then 2.4 GHz, and
         * anything in the gaps maps to Unknown. For example, 5180 gives Band_5GHz and 2437 gives
         * Band_24GHz, while 5900 lies between 5895 and 5925 and so gives Unknown.
         */
        public static Band fromFrequency(int frequency) {
            if (frequency >= 5925 && frequency <= 7125) {
                return Band_6GHz;
            }
            if (frequency >= 5150 && frequency <= 5895) {
                return Band_5GHz;
            }
            return (frequency < 2401 || frequency > 2495) ? Unknown : Band_24GHz;
        }

        /**
         * A known band snaps to its nominal value, so 5180 gives 5.0. An Unknown positive
         * frequency is divided by 1000 instead, so 5900 gives 5.9, and zero or a negative value
         * gives 0.0.
         */
        public static float frequencyToGhz(int frequency) {
            Band band = fromFrequency(frequency);
            if (!band.isUnknown()) {
                return band.getGhz();
            }
            if (frequency > 0) {
                return frequency / 1000.0f;
            }
            return 0.0f;
        }

        public boolean is6GHz() {
            return this == Band_6GHz;
        }

        public boolean isFiveGhz() {
            return this == Band_5GHz;
        }

        public boolean isUnknown() {
            return this == Unknown;
        }

        /**
         * Unknown falls to the default and reports 0.0.
         */
        public float getGhz() {
            switch (this) {
                case Band_24GHz:
                    return 2.4f;
                case Band_5GHz:
                    return 5.0f;
                case Band_6GHz:
                    return 6.0f;
                default:
                    return 0.0f;
            }
        }
    }

    /**
     * Negative button of the permission rationale dialog; it only dismisses, so nothing is
     * requested.
     */
    private static class ConfirmDialogListener implements DialogInterface.OnClickListener {
        private ConfirmDialogListener() {
        }

        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    /**
     * With background location on and isNotGoEdition() true, the toast asks for anytime access,
     * using the precise wording unless requestCode is 1002, the background request. Otherwise it
     * shows the plain or precise location-needed message, chosen by FeatureFlags.preciseLocation.
     */
    private static void makeLocationToast(int requestCode, Context ctx) {
        int textId;

        if (FeatureFlags.backgroundLocation && isNotGoEdition()) {
            textId = ResourceMapper.getSettingsStringId((FeatureFlags.preciseLocation && requestCode != 1002)
                    ? PromoStringKey.DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_PRECISE_LOCATION_ANYTIME
                    : PromoStringKey.DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_LOCATION_ANYTIME);
        } else {
            textId = FeatureFlags.preciseLocation ? ResourceIds.preciseLocationNeededMessage : ResourceIds.locationNeededMessage;
        }

        Toast.makeText(ActivityUtils.createThemedContext(ctx), textId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the request code and context so makeLocationToast can run later on the main thread.
     */
    private static class ContextIntRunnable implements Runnable {
        private final Context ctx;
        private final int requestCode;
        ContextIntRunnable(int requestCode, Context context) {
            this.requestCode = requestCode;
            this.ctx = context;
        }

        public void run() {
            AuthTypes.makeLocationToast(requestCode, ctx);
        }
    }

    /**
     * Posts the location toast to the main-thread handler after 1000 ms, or with no delay when
     * FeatureFlags.skipDelay is set.
     */
    private static void postContextIntRunnable(int requestCode, Context context) {
        MainThread.getInstance().getHandler().postDelayed(new ContextIntRunnable(requestCode, context), FeatureFlags.skipDelay ? 0 : 1000);
    }

    /**
     * Positive-button listener of the rationale dialog; it keeps what checkAndRequestLocation
     * decided (whether the permission counts as requested before, and the request code) so the
     * click can act on it.
     */
    private static class DialogClickHandler implements DialogInterface.OnClickListener {
        private final Context ctx;
        private final PermissionResultCallback deferredCallback;
        private final boolean isAlreadyRequestedBefore;
        private final int requestCode;

        DialogClickHandler(boolean alreadyRequested, int requestCode, Context context, PermissionResultCallback permissionResultCallback) {
            this.isAlreadyRequestedBefore = alreadyRequested;
            this.requestCode = requestCode;
            this.ctx = context;
            this.deferredCallback = permissionResultCallback;
        }

        public void onClick(DialogInterface dialogInterface, int i) {
            AuthTypes.onPositiveClick(this.isAlreadyRequestedBefore, this.requestCode, this.ctx, this.deferredCallback, dialogInterface, i);
        }
    }

    /**
     * Negative button of the turn-on-location dialog; it only dismisses, through onNegativeClick.
     */
    private static class DialogClickListener implements DialogInterface.OnClickListener {
        private DialogClickListener() {
        }

        public void onClick(DialogInterface dialogInterface, int i) {
            AuthTypes.onNegativeClick(dialogInterface, i);
        }
    }

    /**
     * Keeps the context so the anytime toast can be shown later from the main-thread handler.
     */
    private static class ContextRunnable implements Runnable {
        private final Context ctx;

        ContextRunnable(Context context) {
            this.ctx = context;
        }

        public void run() {
            AuthTypes.showAnytimeToast(this.ctx);
        }
    }

    /**
     * Otherwise the click re-enters checkAndRequestLocation with alwaysShowDialog false. A dialog
     * then appears again only if the permission counts as requested before; otherwise the
     * permission request is made. The dialog is dismissed in both cases.
     */
    private static void handlePositiveClick(boolean alreadyRequested, int requestCode, Context context,
            PermissionResultCallback permissionResultCallback, DialogInterface dialogInterface, int which) {
        if (alreadyRequested) {
            // The permission can no longer be requested from here, so the user is sent to the settings
            new ContextIntTask(requestCode, context).run();
            BitUtils.openAppSettings(context);
        } else {
            checkAndRequestLocation(context, permissionResultCallback, false);
        }
        dialogInterface.dismiss();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Opens the system location settings as a new task. When no activity handles the intent, or
     * starting it throws, a settings-unavailable toast is shown instead. The dialog is dismissed
     * either way.
     */
    private static void openLocationSettings(Context context, DialogInterface dialogInterface, int which) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        boolean started = false;
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                started = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (!started) {
            Toast.makeText(ActivityUtils.createThemedContext(context), context.getString(ResourceIds.settingsUnavailableMessage), Toast.LENGTH_SHORT).show();
        }
        dialogInterface.dismiss();
    }

    private static void closeDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    public enum HostState {
        UNKNOWN,
        OPEN,
        WEP,
        WPA_PSK,
        WPA_EAP,
        SAE,
        OWE,
        DPP,
        WPA3_ENTERPRISE,
        WPA3_ENTERPRISE_192;

        /**
         * Inverse of getIndex: looks up by ordinal, and any index outside 0 to 9 gives UNKNOWN.
         * Stored indices therefore depend on the declaration order of the constants.
         */
        public static HostState fromIndex(int index) {
            HostState[] states = values();
            return (index < 0 || index >= states.length) ? UNKNOWN : states[index];
        }

        /**
         * Maps the security-type code read through WifiSecurity: 9 gives WPA3_ENTERPRISE, 13 gives
         * DPP, 0 to 6 follow the switch, and any other code gives UNKNOWN.
         */
        public static HostState fromWifiInfo(WifiInfo authType) {
            int securityType = WifiSecurity.getSecurityType(authType);
            if (securityType != 9) {
                if (securityType != 13) {
                    switch (securityType) {
                        case 0:
                            return OPEN;
                        case 1:
                            return WEP;
                        case 2:
                            return WPA_PSK;
                        case 3:
                            return WPA_EAP;
                        case 4:
                            return SAE;
                        case 5:
                            return WPA3_ENTERPRISE_192;
                        case 6:
                            return OWE;
                        default:
                            return UNKNOWN;
                    }
                }
                return DPP;
            }
            return WPA3_ENTERPRISE;
        }

        /**
         * Codes are fixed numbers, independent of declaration order; OWE, for example, has ordinal
         * 6 but code 5. Reordering the constants changes getIndex but not toCode. Each constant
         * has a distinct code from 0 to 9, which is what lets fromCode invert it.
         */
        public int toCode() {
            switch (this) {
                case OPEN:
                    return 1;
                case WEP:
                    return  2;
                case WPA_PSK:
                    return 3;
                case WPA_EAP:
                    return 4;
                case OWE:
                    return 5;
                case DPP:
                    return 6;
                case SAE:
                    return 7;
                case WPA3_ENTERPRISE:
                    return 8;
                case WPA3_ENTERPRISE_192:
                    return 9;
                case UNKNOWN:
                default:
                    return 0;
            }
        }

        /** Inverse of toCode; an unknown code gives UNKNOWN. */
        public static HostState fromCode(int code) {
            for (HostState state : values()) {
                if (state.toCode() == code) return state;
            }
            return UNKNOWN;
        }

        public boolean isOpen() {
            return this == OPEN;
        }

        /**
         * True for every constant except OPEN and UNKNOWN, so an unrecognised security type is not
         * counted as secured.
         */
        public boolean isSecured() {
            switch (this) {
                case WEP:
                case WPA_PSK:
                case WPA_EAP:
                case OWE:
                case DPP:
                case SAE:
                case WPA3_ENTERPRISE:
                case WPA3_ENTERPRISE_192:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }

        public int getIndex() {
            return ordinal();
        }
    }

    /**
     * Everything is taken from the application context. Without location hardware, locationManager
     * stays null, which makes isLocationDisabled report false.
     */
    private AuthTypes() {
        Context appContext = BoostApplication.getAppContext();
        this.appContext = appContext;
        this.wifiManager = (WifiManager) appContext.getSystemService("wifi");
        if (appContext.getPackageManager().hasSystemFeature("android.hardware.location")) {
            this.locationManager = (LocationManager) appContext.getSystemService("location");
        } else {
            this.locationManager = null;
        }
    }

    public static boolean isWifiConnected() {
        return ConnectivityMonitor.getInstance(BoostApplication.getAppContext()).isWifiConnected();
    }

    /**
     * Location counts as disabled only when FeatureFlags.locationEnabled is set, a LocationManager
     * exists and location is off; a device without location hardware is never reported as
     * disabled.
     */
    private boolean isLocationDisabled() {
        return FeatureFlags.locationEnabled && this.locationManager != null && !LocationUtils.isLocationOn(this.locationManager);
    }

    /**
     * Pairs a ScanResult with the signal level read once, at construction.
     */
    public static class ScanInfo {
        private final int level;
        private final ScanResult result;

        private ScanInfo(ScanResult scanResult) {
            this.result = scanResult;
            this.level = this.result.level;
        }

        public int getLevel() {
            return this.level;
        }

        /**
         * Maps RSSI linearly onto 0 to 1 between -100 and -50 dBm, clamped at both ends. For
         * example, -75 gives (25 * 2) / 100 = 0.5, and -60 gives 0.8.
         */
        public double getStrength() {
            int rssi = this.level;
            if (rssi <= -100) {
                return 0.0d;
            }
            if (rssi >= -50) {
                return 1.0d;
            }
            return (rssi + 100) * 2.0f / 100.0f;
        }

        public ScanResult getResult() {
            return this.result;
        }
    }

    /**
     * Posts the anytime toast to the main-thread handler, with the same 1000 ms and skipDelay rule
     * as postContextIntRunnable.
     */
    private static void postContextRunnable(Context context) {
        MainThread.getInstance().getHandler().postDelayed(new ContextRunnable(context), FeatureFlags.skipDelay ? 0 : 1000);
    }

    public static void onNegativeClick(DialogInterface dialogInterface, int i) {
        dismissDialog(dialogInterface, i);
    }

    public static void onLocationSettingsClick(Context context, DialogInterface dialogInterface, int i) {
        openLocationSettings(context, dialogInterface, i);
    }

    public static void onPositiveClick(boolean alreadyRequested, int requestCode, Context context,
            PermissionResultCallback permissionResultCallback, DialogInterface dialogInterface, int which) {
        handlePositiveClick(alreadyRequested, requestCode, context, permissionResultCallback, dialogInterface, which);
    }

    public static void onCloseClick(DialogInterface dialogInterface, int i) {
        closeDialog(dialogInterface, i);
    }

    public static boolean isLocationAvailable() {
        return AuthTypes.getInstance().isLocationUsable();
    }

    /**
     * Usable means the permissions that hasLocationPermission needs are granted and location is
     * not reported as disabled.
     */
    private boolean isLocationUsable() {
        return hasLocationPermission() && !isLocationDisabled();
    }

    /**
     * Returns null when the manager is null, when background location is enabled but location is
     * not available, or when the call throws, so callers must handle null as well as a list.
     */
    static List<WifiConfiguration> getConfiguredNetworks(WifiManager wifiManager) {
        try {
            if (wifiManager != null) {
                if (!FeatureFlags.backgroundLocation || isLocationAvailable()) {
                    return wifiManager.getConfiguredNetworks();
                }
            }
        } catch (Throwable unused) {
        }
        return null;
    }

    /**
     * The int from WifiInfo has its bytes reversed on little-endian hosts so the first octet ends
     * up most significant. For example, 0x0101A8C0 becomes 0xC0A80101, whose four bytes give
     * 192.168.1.1. Any exception, such as a null wifiInfo or a byte array that InetAddress
     * rejects, yields null.
     */
    public static String getIpAddress(WifiInfo wifiInfo) {
        try {
            int ipAddress = wifiInfo.getIpAddress();
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }
            return InetAddress.getByAddress(BigInteger.valueOf(ipAddress).toByteArray()).getHostAddress();
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Chooses one of four rationale strings: one pair for each result of isNotGoEdition(), with
     * the precise or plain wording in each pair chosen by FeatureFlags.preciseLocation.
     */
    public static int getPermissionRationaleMessage() {
        return isNotGoEdition()
                ? ResourceMapper.getSettingsStringId(FeatureFlags.preciseLocation
                ? PromoStringKey.DREAM_SAMSUNG_MAX_NEEDS_YOUR_PRECISE_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO_MSG
                : PromoStringKey.DREAM_SAMSUNG_MAX_NEEDS_YOUR_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO_SHOW_YOUR_WI_FI_CONNECTION_HISTORY_MSG)
                : ResourceMapper.getSettingsStringId(FeatureFlags.preciseLocation
                ? PromoStringKey.DREAM_SAMSUNG_MAX_NEEDS_YOUR_PRECISE_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO
                : PromoStringKey.DREAM_SAMSUNG_MAX_NEEDS_YOUR_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO);
    }

    /**
     * Returns null if the platform call throws.
     */
    private List<ScanResult> getScanResults() {
        try {
            return this.wifiManager.getScanResults();
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * Normalizes through StringUtils.normalize and returns null for the fixed address
     * 02:00:00:00:00:00. findScanResult then treats that BSSID as absent and matches on SSID
     * alone.
     */
    public static String normalizeBssid(String str) {
        String bssid = StringUtils.normalize(str);
        if (StringUtils.equals("02:00:00:00:00:00", bssid)) {
            return null;
        }
        return bssid;
    }

    /**
     * With alwaysShowDialog true, the rationale dialog appears whenever a permission is missing
     * and an Activity can be found for the context.
     */
    public static void requestLocationPermission(Context context, PermissionResultCallback permissionResultCallback) {
        checkAndRequestLocation(context, permissionResultCallback, true);
    }

    /**
     * Asks for at most one permission per call: fine location first, then background location.
     * Once both are held, it only checks whether location is switched off. The dialog path returns
     * without requesting, which leaves the request to the positive button.
     */
    private static void checkAndRequestLocation(Context context, PermissionResultCallback permissionResultCallback, boolean alwaysShowDialog) {
        String permission;
        int requestCode;
        AuthTypes instance = getInstance();
        if (!instance.hasLocationPermission()) {
            // Fine location is missing. Code 1004 is used when precise location is wanted and
            // coarse location is already granted, otherwise 1001; onRequestPermissionsResult tells
            // the two apart.
            if (!instance.isFineLocationGranted()) {
                if (FeatureFlags.preciseLocation && isCoarseLocationGranted()) {
                    permission = "android.permission.ACCESS_FINE_LOCATION";
                    requestCode = 1004;
                } else {
                    permission = "android.permission.ACCESS_FINE_LOCATION";
                    requestCode = 1001;
                }
            } else if (!FeatureFlags.backgroundLocation || !isNotGoEdition() || instance.isBackgroundLocationGranted()) {
                permission = null;
                requestCode = 0;
            } else {
                permission = "android.permission.ACCESS_BACKGROUND_LOCATION";
                requestCode = 1002;
            }
            if (permission != null) {
                boolean isRequestedAlready = false;
                Activity activity = ActivityUtils.getActivity(context);
                if (activity != null) {
                    // When the rationale can be shown, the permission is recorded as requested.
                    // When it cannot, a permission recorded earlier counts as already requested,
                    // and the dialog's positive button then leads to settings instead of another
                    // request.
                    if (BitUtils.shouldShowRationale(activity, permission)) {
                        SettingsFacade.getSettings().markPermissionRequested(permission);
                    } else {
                        isRequestedAlready = SettingsFacade.getSettings().wasPermissionRequested(permission);
                    }
                } else {
                    // Without an Activity no dialog can be shown.
                    isRequestedAlready = alwaysShowDialog;
                }

                if (activity != null && (isRequestedAlready || alwaysShowDialog)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                    if (isNotGoEdition()) {
                        builder.setTitle(ResourceMapper.getSettingsStringId(FeatureFlags.preciseLocation
                                ? PromoStringKey.DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_PRECISE_LOCATION_ANYTIME_HEADER
                                : PromoStringKey.DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_LOCATION_ANYTIME_Q_HEADER));
                    } else {
                        builder.setTitle(FeatureFlags.preciseLocation ? ResourceIds.preciseLocationNeededMessage : ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_LOCATION_Q_HEADER));
                    }
                    builder.setMessage(getPermissionRationaleMessage());
                    builder.setPositiveButton(isRequestedAlready ? ResourceIds.settingsButton : ResourceIds.allowButton, new DialogClickHandler(isRequestedAlready, requestCode, context, permissionResultCallback));
                    builder.setNegativeButton(ResourceIds.cancelButton, new ConfirmDialogListener());
                    builder.show();
                    return;
                }
                // For the background request (1002), a task is run first when
                // FeatureFlags.runBackgroundTask is set.
                if (FeatureFlags.runBackgroundTask && requestCode == 1002) {
                    new ContextTask(context).run();
                }
                // When a callback is given, it receives the permission array and the request code
                // instead of the request being made here. With neither a callback nor an Activity,
                // nothing is requested.
                if (permissionResultCallback != null) {
                    permissionResultCallback.onResult(BitUtils.toPermissionArray(permission), requestCode);
                } else if (activity != null) {
                    ActivityCompat.requestPermissions(activity, BitUtils.toPermissionArray(permission), requestCode);
                }
            }
        } else if (instance.isLocationDisabled()) {
            // Permissions are held but location is switched off, so the turn-on-location dialog is
            // offered.
            showLocationDialog(context);
        }
    }

    public static void scheduleContextIntTask(int requestCode, Context context) {
        postContextIntRunnable(requestCode, context);
    }

    public static void showLocationToast(int requestCode, Context context) {
        makeLocationToast(requestCode, context);
    }

    public static void scheduleContextRunnable(Context context) {
        postContextRunnable(context);
    }

    /**
     * Handles only codes 1001 and 1004, plus 1002 when isNotGoEdition() holds, and ignores any
     * other code. Each handled result marks its permission as requested, which
     * checkAndRequestLocation later uses to send the user to settings.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionResultCallback permissionResultCallback) {
        if (requestCode == 1001 || requestCode == 1004 || (isNotGoEdition() && requestCode == 1002)) {
            if (requestCode == 1001 || requestCode == 1004) {
                SettingsFacade.getSettings().markPermissionRequested("android.permission.ACCESS_FINE_LOCATION");
            } else if (FeatureFlags.backgroundLocation) {
                SettingsFacade.getSettings().markPermissionRequested("android.permission.ACCESS_BACKGROUND_LOCATION");
            }

            String requestedPermissionId = BaseActivity.getPermissionForRequestCode(requestCode);
            BitUtils.Result permissionGranted = requestedPermissionId != null ? BitUtils.parseResult(requestedPermissionId, permissions, grantResults) : BitUtils.Result.Unknown;
            // On a grant, either everything is in place and the alert manager refreshes, or
            // checkAndRequestLocation asks for the next missing permission, for example background
            // location after fine location.
            if (permissionGranted.isGranted()) {
                if (isLocationAvailable()) {
                    AlertManager.getInstance(activity).refresh();
                    return;
                } else
                    checkAndRequestLocation(activity, permissionResultCallback, false);
            }else if (requestCode == 1001 && permissionGranted.isDenied() && FeatureFlags.preciseLocation && isCoarseLocationGranted()) {
                checkAndRequestLocation(activity, permissionResultCallback, false);
            }
        }
    }

    /**
     * Counts as granted when the background location flag is off, so hasLocationPermission then
     * needs fine location only.
     */
    private boolean isBackgroundLocationGranted() {
        return !FeatureFlags.backgroundLocation || androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 23 there are no runtime permissions, so this check and isFineLocationGranted both
     * report the permission as granted there.
     */
    private static boolean isCoarseLocationGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || androidx.core.content.ContextCompat.checkSelfPermission(BoostApplication.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isFineLocationGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires fine location always, plus background location whenever isNotGoEdition() is true.
     */
    private boolean hasLocationPermission() {
        return isFineLocationGranted() && (!isNotGoEdition() || isBackgroundLocationGranted());
    }

    private static boolean isNotGoEdition() {
        return !FeatureFlags.getInstance().isGoEdition();
    }

    /**
     * Does nothing unless the location flag is set and the device has location hardware.
     */
    private static void showLocationDialog(Context context) {
        if (FeatureFlags.locationEnabled) {
            if (context.getPackageManager().hasSystemFeature("android.hardware.location")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                builder.setMessage(ResourceIds.turnOnLocationMessage);
                builder.setPositiveButton(ResourceIds.settingsButton, new DataUsageDialogListener(context));
                builder.setNegativeButton(ResourceIds.dismissButton, new DialogClickListener());
                builder.show();
            }
        }
    }

    /**
     * Lazily created and synchronized, so concurrent first calls share one instance, which is kept
     * in the static field from then on.
     */
    public static synchronized AuthTypes getInstance() {
        if (instance == null) {
            instance = new AuthTypes();
        }
        return instance;
    }

    private static void makeAnytimeToast(Context ctx) {
        Toast.makeText(ActivityUtils.createThemedContext(ctx),
                ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_LOCATION_ANYTIME), Toast.LENGTH_SHORT).show();
    }

    public static void showAnytimeToast(Context context) {
        makeAnytimeToast(context);
    }

    /**
     * Returns the WifiInfo only when the supplicant state is COMPLETED and null for any other
     * state; a null from the manager is passed through.
     */
    public WifiInfo getConnectionInfo() {
        WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        if (connectionInfo == null || connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return connectionInfo;
        }
        return null;
    }

    /**
     * Drops the placeholder <unknown ssid> and strips one pair of surrounding quotes, so "Home" in
     * quotes becomes Home. A value of just two quotes is kept as it is, because the length must
     * exceed 2.
     */
    public String getSsid() {
        WifiInfo connectionInfo = getConnectionInfo();
        String ssid = connectionInfo == null ? null : connectionInfo.getSSID();

        if (ssid == null || StringUtils.equals("<unknown ssid>", ssid)) {
            ssid = null;
        } else if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Needs usable location and scan results. Among results whose SSID matches exactly, a BSSID
     * match is returned at once, and failing that the first SSID match is returned. With no usable
     * BSSID, the first SSID match is returned immediately. Null means no match, no scan results or
     * no usable location.
     */
    public ScanInfo findScanResult(String ssid, String bssid) {
        ScanInfo scanInfo = null;
        if (isLocationUsable()) {
            List<ScanResult> scanResults = getScanResults();
            if (scanResults != null) {
                String normalizedBssid = normalizeBssid(bssid);
                for (ScanResult scanResult : scanResults) {
                    if (scanResult != null && scanResult.SSID != null && scanResult.SSID.equals(ssid)) {
                        if (normalizedBssid != null) {
                            if (StringUtils.equals(normalizedBssid, normalizeBssid(scanResult.BSSID))) {
                                return new ScanInfo(scanResult);
                            }
                            if (scanInfo == null) {
                                scanInfo = new ScanInfo(scanResult);
                            }
                        } else {
                            return new ScanInfo(scanResult);
                        }
                    }
                }
                return scanInfo;
            }
        }
        return null;
    }
}
