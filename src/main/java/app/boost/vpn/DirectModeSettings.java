/*
 * Holds two direct-mode switches, one for mobile and one for Wi-Fi, as a process-wide singleton
 * backed by SharedPreferences. The constructor works out defaults once from BoostManager settings
 * and feature flags, and they apply only when no stored value exists. setDirectMode stores a
 * changed value and posts to every registered listener through that listener's own Handler, on the
 * thread that registered it. The listener then reads the current value through isDirectMode.
 */
package app.boost.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.opera.max.util.FeatureFlags;
import com.opera.max.util.Preconditions;
import com.opera.max.web.BoostManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirectModeSettings {
    private static DirectModeSettings instance;
    private boolean directModeMobile;
    private boolean directModeWifi;
    public final boolean defaultDirectModeMobile;
    public final boolean defaultDirectModeWifi;
    /**
     * Each added listener gets its own ListenerHandle, so adding the same listener twice gives two
     * deliveries per change.
     */
    private final ListenerList listeners = new ListenerList();
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor preferenceEditor;

    /**
     * Pairs a listener with a Handler created on the registering thread, which therefore needs a
     * Looper. Message what 0 means Wi-Fi and 1 means mobile.
     */
    class ListenerHandle {
        private final DirectModeListener listener;
        private final Handler handler;

        public ListenerHandle(DirectModeListener listener) {
            this.listener = listener;
            this.handler = new Handler(new ListenerMessageCallback(this, listener));
        }

        public static boolean dispatchMessage(ListenerHandle handle, DirectModeListener listener, Message message) {
            return handle.dispatch(listener, message);
        }

        /**
         * Reads the value at delivery time, not at the time the change was posted. Returning false
         * for other codes leaves them to Handler's own handleMessage.
         */
        private boolean dispatch(DirectModeListener listener, Message message) {
            int what = message.what;
            if (what != 0 && what != 1) {
                return false;
            }
            DirectModeType type = this.fromMessageType(what);
            listener.onDirectModeChanged(type, DirectModeSettings.this.isDirectMode(type));
            return true;
        }

        /**
         * Removing a pending message of the same type first coalesces quick changes. For example,
         * setting mobile to true and then to false before the handler runs gives one callback,
         * which reports false.
         */
        private void postMessage(int what) {
            this.handler.removeMessages(what);
            this.handler.sendMessage(this.handler.obtainMessage(what));
        }

        private int toMessageType(DirectModeType type) {
            int type2;
            switch (type) {
                case DIRECT_MODE_ON_WIFI:
                    type2 = 0;
                    break;
                default:
                    Preconditions.checkArgument(type == DirectModeType.DIRECT_MODE_ON_MOBILE);
                    type2 = 1;
                    break;
            }
            return type2;
        }

        private DirectModeType fromMessageType(int what) {
            DirectModeType type;
            switch (what) {
                case 0:
                    type = DirectModeType.DIRECT_MODE_ON_WIFI;
                    break;
                default:
                    Preconditions.checkArgument(what == 1);
                    type = DirectModeType.DIRECT_MODE_ON_MOBILE;
                    break;
            }
            return type;
        }

        /**
         * Drops both pending types, so a removed listener gets none of the callbacks still queued
         * for it.
         */
        public void cancel() {
            this.handler.removeMessages(0);
            this.handler.removeMessages(1);
        }

        public void postState(DirectModeType type) {
            postMessage(toMessageType(type));
        }
    }

    public enum DirectModeType {
        DIRECT_MODE_ON_WIFI, DIRECT_MODE_ON_MOBILE
    }

    public interface DirectModeListener {
        void onDirectModeChanged(DirectModeType type, boolean z);
    }

    private class ListenerList {
        private final List wrappers;

        private ListenerList() {
            this.wrappers = new ArrayList();
        }

        public synchronized void add(DirectModeListener listener) {
            this.wrappers.add(new ListenerHandle(listener));
        }

        /**
         * Only posts; the callbacks run later on each listener's thread, outside this lock and the
         * settings lock.
         */
        public synchronized void notifyListeners(DirectModeType type) {
            Iterator it = this.wrappers.iterator();
            while (it.hasNext()) {
                ((ListenerHandle) it.next()).postState(type);
            }
        }

        /**
         * Removes the first handle holding this exact listener instance, compared by identity and
         * not by equals, cancels its queued messages, and reports whether one was found.
         */
        public synchronized boolean remove(DirectModeListener listener) {
            boolean removed = false;
            int i = 0;
            loop0:
            while (true) {
                if (i >= this.wrappers.size()) {
                    break;
                } else if (((ListenerHandle) this.wrappers.get(i)).listener != listener) {
                    i++;
                } else {
                    ((ListenerHandle) this.wrappers.get(i)).cancel();
                    this.wrappers.remove(i);
                    removed = true;
                    break loop0;
                }
            }
            return removed;
        }
    }

    /**
     * Mobile default: with BoostManager enabled and defaultSavingsMobile set, it is the inverse of
     * that flag, so savings true gives direct mode off; otherwise it is the inverse of
     * FeatureFlags.notSandbox. Wi-Fi default starts true. It becomes false when BoostManager is
     * enabled and defaultSavingsWifi is true, or, when that setting does not apply, when
     * showMobileCard is set.
     */
    private DirectModeSettings(Context context) {
        BoostManager manager = BoostManager.getInstance(context);
        BoostManager.OemFlags settings = manager.getSettings();
        boolean enabled = manager.isEnabled();
        boolean defaultMobile;
        Boolean mobileDirectMode;
        if (enabled && (mobileDirectMode = settings.defaultSavingsMobile) != null) {
            defaultMobile = !mobileDirectMode;
        } else {
            defaultMobile = !FeatureFlags.notSandbox;
        }
        this.defaultDirectModeMobile = defaultMobile;
        boolean defaultWifi = true;
        Boolean wifiDirectMode;
        if (manager.isEnabled() && (wifiDirectMode = settings.defaultSavingsWifi) != null) {
            if (wifiDirectMode) {
                defaultWifi = false;
            }
        } else if (FeatureFlags.showMobileCard) {
            defaultWifi = false;
        }
        this.defaultDirectModeWifi = defaultWifi;
        this.preferences = context.getApplicationContext().getSharedPreferences("com.opera.boost.vpn.config", 0);
        this.preferenceEditor = this.preferences.edit();
        // Stored values win over the computed defaults, while the default fields still expose what
        // was computed.
        this.directModeMobile = this.preferences.getBoolean("direct.mode", defaultMobile);
        this.directModeWifi = this.preferences.getBoolean("direct.mode.on.wifi", defaultWifi);
    }

    /**
     * The first caller's context builds the instance; later context arguments are ignored.
     */
    public static synchronized DirectModeSettings getInstance(Context context) {
        DirectModeSettings directModeSettings;
        synchronized (DirectModeSettings.class) {
            if (instance == null) {
                instance = new DirectModeSettings(context);
            }
            directModeSettings = instance;
        }
        return directModeSettings;
    }

    public void addListener(DirectModeListener listener) {
        this.listeners.add(listener);
    }

    public synchronized boolean isDirectMode(DirectModeType directModeType) {
        boolean z;
        switch (directModeType) {
            case DIRECT_MODE_ON_MOBILE:
                z = this.directModeMobile;
                break;
            default:
                Preconditions.checkArgument(directModeType == DirectModeType.DIRECT_MODE_ON_WIFI);
                z = this.directModeWifi;
                break;
        }
        return z;
    }

    public void removeListener(DirectModeListener directModeListener) {
        this.listeners.remove(directModeListener);
    }

    /**
     * Writing the same value again does nothing: no preference write and no callbacks. apply
     * stores in the background, and listeners are notified only after the in-memory field has
     * changed.
     */
    public synchronized void setDirectMode(DirectModeType directModeType, boolean z) {
        String str = null;
        switch (directModeType) {
            case DIRECT_MODE_ON_MOBILE:
                if (z != this.directModeMobile) {
                    this.directModeMobile = z;
                    str = "direct.mode";
                    break;
                }
                break;
            default:
                Preconditions.checkArgument(directModeType == DirectModeType.DIRECT_MODE_ON_WIFI);
                if (z != this.directModeWifi) {
                    this.directModeWifi = z;
                    str = "direct.mode.on.wifi";
                    break;
                }
                break;
        }
        if (str != null) {
            this.preferenceEditor.putBoolean(str, z);
            this.preferenceEditor.apply();
            this.listeners.notifyListeners(directModeType);
        }
    }
}
