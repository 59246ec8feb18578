/*
 * Tracks which kinds of tethering are active (Wi-Fi hotspot, USB, Bluetooth or an unrecognised
 * interface) and can switch them off, calling ConnectivityManager, WifiManager and Bluetooth PAN
 * methods looked up by name through reflection. The single instance's constructor finds those
 * methods and the platform's interface-name regexes, registers a receiver for tether and hotspot
 * broadcasts, and takes a first snapshot. Each broadcast re-reads the tethered interfaces into a
 * bit mask and notifies TetherListeners only when the mask changes. A missing method turns off the
 * matching feature rather than failing.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import compat.PendingIntents;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Clock;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class TetheringManager {

    private static TetheringManager instance;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final Method getTetheredIfacesMethod;
    private final Method isWifiApEnabledMethod;
    private Method setWifiApEnabledMethod;
    /**
     * Compiled from the platform's tetherable-interface regex lists; null when the lookup fails or
     * returns none, which makes matchesAny report no match.
     */
    private final Pattern[] wifiRegexs;
    private final Pattern[] usbRegexs;
    private final Pattern[] bluetoothRegexs;
    private final TimerRegistry listeners = new TimerRegistry();
    private final StateReceiver stateReceiver = new StateReceiver();
    /**
     * Active-tethering bit mask, guarded by this object's lock: 1 is Wi-Fi, 2 is USB, 4 is
     * Bluetooth, and 0x80000000 marks an interface that no regex list matched.
     */
    private int tetherFlags;
    private final ContentResolver contentResolver;
    /**
     * Both this field and bluetoothTetheringMethod are filled in later by profileListener, once
     * the adapter's PAN proxy connects.
     */
    private Object bluetoothProfile;
    private Method bluetoothTetheringMethod;
    private Method untetherMethod;

    public static void openTetherSettings(Context context) {
        Intent tetherSettingsIntent = createTetherSettingsIntent(context);
        ActivityUtils.startActivitySafely(context, tetherSettingsIntent);
    }

    public static class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // peekInstance never creates the manager, so a broadcast that arrives before
            // getInstance is ignored.
            TetheringManager tm = TetheringManager.peekInstance();
            if (tm != null) tm.updateAndNotify();
        }
    }

    public interface TetherListener {
        void onChanged();
    }

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            onBluetoothProfileChanged(proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            onBluetoothProfileChanged(null);
        }
    };

    private TetheringManager(Context context) {
        context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        contentResolver = context.getContentResolver();
        // When set, no PAN proxy is requested and setWifiApEnabled and untether stay null.
        // canTether then returns false for any nonzero flags, and stopTethering switches nothing
        // off.
        boolean legacyTetheringDisabled = FeatureFlags.legacyTetheringDisabled;
        if (!legacyTetheringDisabled) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                btAdapter.getProfileProxy(context, profileListener, BluetoothProfile.PAN);
            }
        }
        getTetheredIfacesMethod = findNoArgMethod(connectivityManager, "getTetheredIfaces");
        isWifiApEnabledMethod = findNoArgMethod(wifiManager, "isWifiApEnabled");
        if (!legacyTetheringDisabled) {
            // getMethod can throw more than the NoSuchMethodException that findMethod catches, so
            // any failure here just leaves hotspot control off.
            try {
                setWifiApEnabledMethod = findMethod(wifiManager, "setWifiApEnabled", WifiConfiguration.class, boolean.class);
            } catch (Throwable e) {
                setWifiApEnabledMethod = null;
            }
            untetherMethod = findMethod(connectivityManager, "untether", String.class);
        }
        // connectivityManager must already be assigned here, because loadRegexes and updateState
        // invoke methods on it.
        wifiRegexs = loadRegexes("getTetherableWifiRegexs");
        usbRegexs = loadRegexes("getTetherableUsbRegexs");
        bluetoothRegexs = loadRegexes("getTetherableBluetoothRegexs");

        registerStateReceiver();
        updateState();
    }

    /**
     * Listeners fire only when the mask really changed, so repeated broadcasts for the same state
     * cause no callbacks.
     */
    private void updateAndNotify() {
        if (updateState()) {
            listeners.fireAll();
        }
    }

    /**
     * Rebuilds the mask from zero and returns whether it differs from the old one. Each interface
     * sets one bit, tested in the order Wi-Fi, USB, Bluetooth, then unknown. For example, one
     * Wi-Fi and one USB interface give 1 | 2 = 3.
     */
    private synchronized boolean updateState() {
        int oldFlags = tetherFlags;
        tetherFlags = 0;
        if (getTetheredIfacesMethod != null) {
            try {
                String[] ifaces = (String[]) getTetheredIfacesMethod.invoke(connectivityManager);
                // A null or empty result returns a zero mask at once and skips the hotspot
                // fallback below.
                if (ifaces != null) {
                    for (String iface : ifaces) {
                        if (matchesAny(iface, wifiRegexs)) {
                            tetherFlags |= 1;
                        } else if (matchesAny(iface, usbRegexs)) {
                            tetherFlags |= 2;
                        } else if (matchesAny(iface, bluetoothRegexs)) {
                            tetherFlags |= 4;
                        } else {
                            tetherFlags |= 0x80000000;
                        }
                    }
                }
                return (oldFlags != tetherFlags);
            } catch (Exception e) {
            }
        }
        // Fall back to the Wi-Fi hotspot state when the tethered interfaces can't be read
        if (isWifiApOn()) {
            tetherFlags |= 1;
        }
        return (oldFlags != tetherFlags);
    }

    /**
     * USB tethering is reported as impossible when Build.MANUFACTURER equals one specific value,
     * ignoring case.
     */
    private boolean isEvercossBlocked(int flags) {
        return (flags & 2) == 2 && Build.MANUFACTURER.equalsIgnoreCase("EVERCOSS");
    }

    /**
     * True only if every kind set in flags has the reflected methods needed to stop it and
     * Clock.isPrivileged() holds. The unknown bit always refuses, and 0 passes whenever the
     * interface list method exists. For example, 1 | 4 needs setWifiApEnabled, untether, the PAN
     * proxy and setBluetoothTethering.
     */
    private synchronized boolean canTether(int flags) {
        if (isEvercossBlocked(flags))
            return false;
        if (getTetheredIfacesMethod == null)
            return false;

        if ((flags & 1) != 0)
            if (setWifiApEnabledMethod == null || !Clock.isPrivileged())
                return false;
        if ((flags & 2) != 0)
            if (untetherMethod == null || !Clock.isPrivileged())
                return false;
        if ((flags & 4) != 0)
            if (untetherMethod == null || bluetoothProfile == null || bluetoothTetheringMethod == null || !Clock.isPrivileged())
                return false;
        if ((flags & 0x80000000) != 0)
            return false;
        return true;
    }

    /**
     * Judges the stored snapshot from the last updateState, not a fresh query.
     */
    public boolean canTetherNow() {
        return canTether(getTetherFlags());
    }

    private synchronized int getTetherFlags() {
        return tetherFlags;
    }

    private static synchronized TetheringManager peekInstance() {
        return instance;
    }

    public static synchronized TetheringManager getInstance(Context context) {
        if (instance == null) {
            instance = new TetheringManager(context);
        }
        return instance;
    }

    /**
     * Searches public methods, inherited ones included, on the runtime class. A null object or a
     * missing method gives null, while other reflection errors propagate.
     */
    private static Method findMethod(Object o, String name, Class... parameterTypes) {
        if (o == null)
            return null;
        Method method = null;
        try {
            method = o.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
        }
        return method;
    }

    private static Method findNoArgMethod(Object o, String name) {
        return findMethod(o, name);
    }

    /**
     * A missing method, an invoke failure, an empty array or a pattern that won't compile all give
     * null.
     */
    private Pattern[] loadRegexes(String regexMethodName) {
        Method method = findNoArgMethod(connectivityManager, regexMethodName);
        if (method != null) {
            try {
                String[] regexes = (String[]) method.invoke(connectivityManager);
                if (regexes != null && regexes.length > 0) {
                    Pattern[] patterns = new Pattern[regexes.length];
                    for (int i = 0; i < regexes.length; i++) {
                        patterns[i] = Pattern.compile(regexes[i]);
                    }
                    return patterns;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * A missing method or any reflection failure reads as hotspot off.
     */
    private boolean isWifiApOn() {
        if (isWifiApEnabledMethod != null) {
            try {
                return (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Stops each currently tethered interface whose kind is set in tetheringFlags; for example, 2
     * untethers USB only and leaves a hotspot running. An error on one interface is swallowed so
     * the rest are still tried. The unknown bit passes the entry check, but no branch stops
     * unknown interfaces.
     */
    public synchronized void stopTethering(int tetheringFlags) {
        if ((tetheringFlags & 0x80000007) != 0) {
            if (getTetheredIfacesMethod != null) {
                String[] ifaces = null;
                try {
                    ifaces = (String[]) getTetheredIfacesMethod.invoke(connectivityManager);
                } catch (Exception e) {
                }
                if (ifaces != null) {
                    for (String iface : ifaces) {
                        try {
                            if (matchesAny(iface, wifiRegexs)) {
                                if ((tetheringFlags & 1) != 0) {
                                    if (setWifiApEnabledMethod != null) {
                                        // After setWifiApEnabled(null, false), ordinary Wi-Fi is
                                        // turned back on only if the global setting
                                        // wifi_saved_state reads 1; it defaults to 0.
                                        setWifiApEnabledMethod.invoke(wifiManager, null, false);
                                        boolean wifiWasOn = Settings.Global.getInt(contentResolver, "wifi_saved_state", 0) == 1;
                                        if (wifiWasOn) {
                                            wifiManager.setWifiEnabled(true);
                                        }
                                    }
                                }
                            } else if (matchesAny(iface, usbRegexs)) {
                                if ((tetheringFlags & 2) != 0) {
                                    if (untetherMethod != null) {
                                        untetherMethod.invoke(connectivityManager, iface);
                                    }
                                }
                            } else if (matchesAny(iface, bluetoothRegexs)) {
                                if ((tetheringFlags & 4) != 0) {
                                    // Bluetooth needs all three pieces; the interface is
                                    // untethered first, then setBluetoothTethering(false) is
                                    // called on the proxy.
                                    if (untetherMethod != null && bluetoothProfile != null && bluetoothTetheringMethod != null) {
                                        untetherMethod.invoke(connectivityManager, iface);
                                        bluetoothTetheringMethod.invoke(bluetoothProfile, false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Runs only when the interface list was read; on a null list or a failed read,
                    // the mask and listeners are left untouched.
                    updateAndNotify();
                }
            }
        }
    }

    public void stopAll() {
        // -2147483641 is 0x80000007: every kind bit plus the unknown bit.
        stopTethering(-2147483641);
    }

    public synchronized boolean isTethering() {
        return tetherFlags != 0;
    }

    /**
     * Needs all bits of flag, so 3 requires both Wi-Fi and USB, and 0 always matches.
     */
    public synchronized boolean hasFlag(int flag) {
        return (tetherFlags & flag) == flag;
    }

    public boolean isTetheringEnabled() {
        return AppSettings.canUseDirectVpn && isTethering();
    }

    /**
     * A pattern that throws is skipped and the remaining patterns are still tried.
     */
    private static boolean matchesAny(String subject, Pattern[] patterns) {
        if (subject == null || subject.isEmpty() || patterns == null || patterns.length <= 0) {
            return false;
        }
        for (Pattern pattern : patterns) {
            try {
                if (pattern.matcher(subject).matches()) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    private void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        BitUtils.registerReceiver(BoostApplication.getAppContext(), stateReceiver, intentFilter);
    }

    /**
     * setBluetoothTethering is looked up only while none is cached, and the result is kept across
     * disconnects; a null proxy just clears the stored profile.
     */
    private synchronized void onBluetoothProfileChanged(BluetoothProfile proxy) {
        bluetoothProfile = proxy;
        if (bluetoothProfile != null && bluetoothTetheringMethod == null) {
            try {
                bluetoothTetheringMethod = findMethod(proxy, "setBluetoothTethering", boolean.class);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Names the system Settings tether screen explicitly and returns null when no activity
     * resolves for it. Both public callers receive that null.
     */
    private static Intent createTetherSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return intent;
        }
        return null;
    }

    public static PendingIntent getSettingsPendingIntent(Context context) {
        PendingIntent pendingIntent = null;
        Intent intent = createTetherSettingsIntent(context);
        if (intent != null) {
            pendingIntent = PendingIntents.getActivity(context, 0, intent, BitUtils.flagMask);
        }
        return pendingIntent;
    }

    /**
     * Wraps the listener in a ListenerNotifier whose runTask calls onChanged; removeListener
     * passes the same listener object to removeByOwner.
     */
    public void addListener(TetherListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(TetherListener listener) {
        listeners.removeByOwner(listener);
    }

    private static class ListenerNotifier extends ListenerTask {
        ListenerNotifier(TetherListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((TetherListener) getListener()).onChanged();
        }
    }

    @Override
    public synchronized String toString() {
        // Mask 3 gives "Tethering ENABLED: WiFi USB". Synchronizing makes all bits come from one
        // snapshot, and the nested synchronized calls re-enter the same lock.
        StringBuilder sb = new StringBuilder(isTethering() ? "Tethering ENABLED:" : "Tethering DISABLED");
        if (hasFlag(1)) sb.append(" WiFi");
        if (hasFlag(2)) sb.append(" USB");
        if (hasFlag(4)) sb.append(" Bluetooth");
        // -2147483648 is 0x80000000, the unknown-interface bit.
        if (hasFlag(-2147483648)) sb.append(" Unknown");
        return sb.toString();
    }
}
