/*
 * Links this process to a VPN service in another process over Binder. The remote side calls into
 * the nested stub by transaction code, and the proxy sends app lists, blocked UIDs and direct-mode
 * changes back as one-way transactions. An inbound connect stores the remote binder, registers the
 * settings, connectivity, app and setting listeners, and snapshots both direct-mode flags and the
 * active network type. It then replies with the current state. Outgoing sends are skipped whenever
 * remoteBinder is null, which is the case before connect and after disconnect. A RemoteException
 * on any send is handled as a disconnect.
 */
package vpnservice;

import ipc.BoostServiceBase;
import ipc.PackageChanges;
import ipc.ScrollListener;
import ipc.UidArrayParcel;
import ipc.VpnStatus;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Preconditions;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.web.AppManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.SettingsObserver;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WhitelistNotifier;

import java.util.Collection;

public class VpnServiceProxy extends BoostServiceBase {

    private final Context context;

    private final WebUsageManager webUsageManager;

    private final ConnectivityMonitor connectivityMonitor;

    private final AppManager appManager;

    private final AppSettings appSettings;

    private final VpnServiceStub binderStub;

    private final SettingsObserver settingsObserver;

    /**
     * Binder of the remote service. It is non-null exactly while connected, and isConnected reads
     * only this field.
     */
    private IBinder remoteBinder;

    /**
     * The cached direct-mode flags are compared with the current setting so that only real changes
     * are sent. They are volatile because handleConnect reads them from the binder thread.
     */
    private volatile boolean directModeOnMobile;

    private volatile boolean directModeOnWifi;

    /**
     * The handler is bound to the looper of the thread that constructs the proxy, and the network
     * and app listener callbacks are delivered on that looper.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means the network type is unknown, and sendNetworkApps skips sending while it holds that
     * value. The field is set on connect and on each change of network type.
     */
    private int activeNetworkType = -1;

    private final ConnectivityMonitor.NetworkListener networkListener = new VpnNetworkListener(this);

    private final ScrollListener appsListener = new VpnConnectivityListener(this);

    /**
     * Only the two direct-mode keys are handled; changes to any other setting are ignored.
     */
    private final AppSettings.SettingsListenerAdapter settingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey settingKey, boolean enabled) {
            if (settingKey == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE) {
                VpnServiceProxy.this.onMobileDirectModeChanged();
            } else if (settingKey == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI) {
                VpnServiceProxy.this.onWifiDirectModeChanged();
            }
        }
    };

    /**
     * Handles inbound transactions from the remote service. Each handler catches RuntimeException
     * from parcel reading and only prints it, so a bad parcel does not propagate out of
     * onTransact.
     */
    private class VpnServiceStub extends Binder {
        public void handleUsageRecords(Parcel parcel) {
            try {
                VpnStatus.VpnState state = VpnStatus.VpnState.CREATOR.createFromParcel(parcel);
                // Each rule entry is recorded by web app with its received and sent bytes. Each
                // socket entry is recorded by package with its bytes and duration.
                for (VpnStatus.VpnRuleEntry vpnRuleEntry : (Collection<VpnStatus.VpnRuleEntry>) state.rules.values()) {
                    VpnServiceProxy.this.webUsageManager.recordWebapp(vpnRuleEntry.getPackageName(), vpnRuleEntry.getRxBytes(), vpnRuleEntry.getTxBytes());
                }
                for (VpnStatus.VpnSocketEntry vpnSocketEntry : (Collection<VpnStatus.VpnSocketEntry>) state.sockets.values()) {
                    VpnServiceProxy.this.webUsageManager.recordPackageRange(vpnSocketEntry.getPackageName(), vpnSocketEntry.getRxBytes(), vpnSocketEntry.getTxBytes(), vpnSocketEntry.getDuration());
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void handleConnect(Parcel parcel, Parcel reply) {
            try {
                // The first byte tells whether the shared service state should hear of the bind,
                // and the binder after it becomes the outgoing channel. Reads must follow the
                // sender's write order.
                VpnServiceProxy.this.onServiceConnected(parcel.readByte() == 1, parcel.readStrongBinder());
                // The connect call is expected to be two-way and so to carry a reply parcel.
                // Without one, the connection is still made but no state is returned.
                Preconditions.check(reply != null);
                if (reply != null) {
                    // The reply holds, in order, the UID packages, the blocked UIDs for the
                    // current network, and then the mobile and wifi direct-mode flags.
                    // isMobileNetwork uses the type that onServiceConnected has just stored, so on
                    // a mobile network the mobile blocked set is written.
                    VpnServiceProxy.this.appManager.getUidPackages().writeToParcel(reply, 0);
                    VpnServiceProxy.this.appManager.getBlockedUidSet(VpnServiceProxy.this.isMobileNetwork()).writeToParcel(reply, 0);
                    VpnServiceProxy.writeBoolean(reply, VpnServiceProxy.this.directModeOnMobile);
                    VpnServiceProxy.writeBoolean(reply, VpnServiceProxy.this.directModeOnWifi);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void handleDisconnect(Parcel parcel) {
            // These defaults apply if the flags cannot be read: no state flag, and the service
            // state is still told of the unbind.
            boolean stateFlag = false;
            boolean updateState = true;
            try {
                stateFlag = parcel.readByte() == 1;
                updateState = parcel.readByte() == 1;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Usage records follow the two flag bytes in the same parcel, so they are read from
            // where the flags left off.
            handleUsageRecords(parcel);
            VpnServiceProxy.this.onServiceDisconnected(stateFlag, updateState);
        }

        public void handleExemptIds(Parcel parcel) {
            try {
                UidArrayParcel uidArray = UidArrayParcel.CREATOR.createFromParcel(parcel);
                WhitelistNotifier.getInstance().setExemptIds(uidArray.uids);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void handlePackageChanges(Parcel parcel) {
            try {
                PackageChanges changes = PackageChanges.CREATOR.createFromParcel(parcel);
                VpnServiceProxy.this.appManager.updateBlockedPackages(changes.packages);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Dispatches calls from the remote VPN service by transaction code
        @Override // android.os.Binder
        protected boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Inbound codes 1 to 5 mean connect, usage, package changes, disconnect and exempt
            // ids. The proxy's outbound transactions reuse 1 to 5 with other meanings, namely app
            // state, blocked set, stop, mobile direct mode and wifi direct mode.
            if (code == 1) {
                handleConnect(parcel, reply);
                return true;
            }
            if (code == 2) {
                handleUsageRecords(parcel);
                return true;
            }
            if (code == 3) {
                handlePackageChanges(parcel);
                return true;
            }
            if (code == 4) {
                handleDisconnect(parcel);
                return true;
            }
            if (code != 5) {
                return super.onTransact(code, parcel, reply, flags);
            }
            handleExemptIds(parcel);
            return true;
        }
    }

    public VpnServiceProxy(Context context) {
        // The application context is kept, so a proxy held in a static does not keep the caller's
        // context alive.
        this.context = context.getApplicationContext();
        this.webUsageManager = WebUsageManager.getInstance(context);
        this.connectivityMonitor = ConnectivityMonitor.getInstance(context);
        this.appManager = AppManager.getInstance(context);
        this.appSettings = AppSettings.getInstance(context);
        this.binderStub = new VpnServiceStub();
        this.settingsObserver = new SettingsObserver(context) {
            @Override // com.opera.max.web.SettingsObserver
            public void onAppsChanged(AppManager appManager) {
                VpnServiceProxy.this.sendAppState(appManager);
            }
        };
    }

    private static void writeBoolean(Parcel parcel, boolean value) {
        // 1 and 0 match the readByte() == 1 tests used on the inbound side.
        parcel.writeByte(value ? (byte) 1 : (byte) 0);
    }

    public static void notifyNetworkChanged(VpnServiceProxy vpnServiceProxy, NetworkInfo networkInfo) {
        vpnServiceProxy.onNetworkChanged(networkInfo);
    }

    public static void notifyAppsChanged(VpnServiceProxy vpnServiceProxy) {
        vpnServiceProxy.sendNetworkApps();
    }

    /**
     * updateState controls whether the shared service state is told of the bind. A connect while
     * already connected returns without any changes.
     */
    private synchronized void onServiceConnected(boolean updateState, IBinder iBinder) {
        Preconditions.check(!isConnected());
        if (isConnected()) {
            return;
        }
        this.remoteBinder = iBinder;
        if (updateState) {
            VpnStateManager.getInstance(this.context).getServiceState().onBound();
        }
        this.settingsObserver.start();
        this.connectivityMonitor.addListenerOn(this.networkListener, this.handler.getLooper());
        this.appManager.addListener(this.appsListener, this.handler.getLooper());
        this.appSettings.addListener(this.settingsListener);
        this.directModeOnMobile = isDirectModeOnMobile();
        this.directModeOnWifi = isDirectModeOnWifi();
        // The type is captured last, and later network callbacks compare against this value.
        this.activeNetworkType = this.connectivityMonitor.getActiveNetworkType();
    }

    private boolean isConnected() {
        return this.remoteBinder != null;
    }

    private void onNetworkChanged(NetworkInfo networkInfo) {
        // The NetworkInfo argument is not used; only the active network type is compared.
        updateNetworkType();
    }

    private synchronized void updateNetworkType() {
        int networkType = this.connectivityMonitor.getActiveNetworkType();
        // For example, a wifi reconnect that leaves the type unchanged sends nothing. A switch
        // from wifi to mobile stores the new type and resends the blocked set for mobile.
        if (this.activeNetworkType == networkType) {
            return;
        }
        this.activeNetworkType = networkType;
        sendNetworkApps();
    }

    private synchronized void sendAppState(AppManager appManager) {
        Preconditions.check(isConnected());
        if (isConnected()) {
            Parcel obtain = Parcel.obtain();
            appManager.getUidPackages().writeToParcel(obtain, 0);
            // The blocked set is chosen by whether the stored network type is mobile or WiMAX.
            appManager.getBlockedUidSet(NetworkStateMonitor.isMobileOrWimaxType(this.activeNetworkType)).writeToParcel(obtain, 0);
            try {
                // Flag 1 is FLAG_ONEWAY, so the call does not wait and passes no reply parcel.
                this.remoteBinder.transact(1, obtain, null, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed send counts as a disconnect, and the service state is told of it. The
                // parcel is still recycled after the catch.
                onServiceDisconnected(false, true);
            }
            obtain.recycle();
        }
    }

    private synchronized void sendNetworkApps() {
        Preconditions.check(isConnected());
        // While the type is still -1, nothing is sent even when connected.
        if (isConnected() && this.activeNetworkType != -1) {
            Parcel obtain = Parcel.obtain();
            this.appManager.getBlockedUidSet(NetworkStateMonitor.isMobileOrWimaxType(this.activeNetworkType)).writeToParcel(obtain, 0);
            try {
                this.remoteBinder.transact(2, obtain, null, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                onServiceDisconnected(false, true);
            }
            obtain.recycle();
        }
    }

    private synchronized boolean isMobileNetwork() {
        return NetworkStateMonitor.isMobileOrWimaxType(this.activeNetworkType);
    }

    private synchronized void onServiceDisconnected(boolean stateFlag, boolean updateState) {
        Preconditions.check(isConnected());
        if (isConnected()) {
            // The binder is cleared first, so any send that reaches this object afterwards sees it
            // as disconnected.
            this.remoteBinder = null;
            if (updateState) {
                VpnStateManager.getInstance(this.context).getServiceState().onUnbound(stateFlag);
            }
            this.settingsObserver.stop();
            this.appManager.removeListener(this.appsListener);
            this.connectivityMonitor.removeListener(this.networkListener);
            this.appSettings.removeListener(this.settingsListener);
        }
    }

    /**
     * Sends code 3 with an empty parcel as a one-way request. If not connected, nothing happens.
     */
    public synchronized void sendStop() {
        if (isConnected()) {
            Parcel obtain = Parcel.obtain();
            try {
                this.remoteBinder.transact(3, obtain, null, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                onServiceDisconnected(false, true);
            }
            obtain.recycle();
        }
    }

    /**
     * Disconnects locally with updateState true and sends nothing to the remote service.
     */
    public void stop() {
        onServiceDisconnected(false, true);
    }

    private synchronized void onMobileDirectModeChanged() {
        boolean enabled = isDirectModeOnMobile();
        if (this.directModeOnMobile != enabled) {
            // The cached flag is updated even while disconnected, but it is sent only over a live
            // binder.
            this.directModeOnMobile = enabled;
            if (isConnected()) {
                Parcel obtain = Parcel.obtain();
                // Code 4 carries the new mobile direct-mode flag as a single byte.
                writeBoolean(obtain, enabled);
                try {
                    this.remoteBinder.transact(4, obtain, null, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    onServiceDisconnected(false, true);
                }
                obtain.recycle();
            }
        }
    }

    private synchronized void onWifiDirectModeChanged() {
        boolean enabled = isDirectModeOnWifi();
        if (this.directModeOnWifi != enabled) {
            this.directModeOnWifi = enabled;
            if (isConnected()) {
                Parcel obtain = Parcel.obtain();
                // Code 5 carries the new wifi direct-mode flag as a single byte.
                writeBoolean(obtain, enabled);
                try {
                    this.remoteBinder.transact(5, obtain, null, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    onServiceDisconnected(false, true);
                }
                obtain.recycle();
            }
        }
    }

    public IBinder getBinder() {
        // The stub is created once in the constructor, so every caller gets the same binder.
        return this.binderStub;
    }

    private boolean isDirectModeOnWifi() {
        return this.appSettings.getSetting(AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI);
    }

    private boolean isDirectModeOnMobile() {
        return this.appSettings.getSetting(AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE);
    }
}
