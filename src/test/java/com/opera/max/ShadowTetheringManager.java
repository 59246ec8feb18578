package com.opera.max;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no tethering service, and the framework's TetheringManager
 * waits for one forever. This device reports no tetherable or tethered interfaces.
 */
@Implements(value = android.net.TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {
    @Implementation
    protected String[] getTetherableUsbRegexs() { return new String[0]; }

    @Implementation
    protected String[] getTetherableWifiRegexs() { return new String[0]; }

    @Implementation
    protected String[] getTetherableBluetoothRegexs() { return new String[0]; }

    @Implementation
    protected String[] getTetherableIfaces() { return new String[0]; }

    @Implementation
    protected String[] getTetheredIfaces() { return new String[0]; }

    @Implementation
    protected String[] getTetheringErroredIfaces() { return new String[0]; }
}
