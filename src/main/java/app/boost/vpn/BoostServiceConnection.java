/*
 * Binds to the boost UI service and keeps a two-way binder link with it. On connect, a synchronous
 * transaction sends the enabled flag and a local Binder, and the reply seeds the uid cache, the
 * enabled packages and both direct-mode settings. Only after that is the remote binder stored and
 * this object registered as listener on VpnStateCache and UidPackageCache. Cache changes are then
 * pushed as one-way transactions, while the service calls back into BoostBinder.onTransact. A send
 * failure, a service disconnect or sendDirectMode ends the link through detach, which unregisters
 * the listeners and drops queued sends.
 */
package app.boost.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.opera.max.BoostUIService;
import com.opera.max.util.LooperTask;
import com.opera.max.util.Preconditions;

import ipc.BoostServiceBase;
import ipc.PackageChanges;
import ipc.UidArrayParcel;
import ipc.UidSnapshot;
import ipc.VpnStatus;

import ui.UiConstants;

public class BoostServiceConnection extends BoostServiceBase implements ServiceConnection, VpnStateCache.ChangeListener, UidPackageCache.UidChangeListener {
    /**
     * Non-null only between attachBinder and detach; each send checks it first.
     */
    private IBinder binder;
    private final boolean enabled;
    private final Handler handler;
    private final Context context;
    private final TurboSessionManager.SessionCallback vpnCallback;
    /**
     * Given to the service on connect so it can reach onTransact; it also parses the connect
     * reply.
     */
    private final BoostBinder stub;
    private final VpnStateCache vpnStateCache;
    private final UidPackageCache uidCache;

    /**
     * Incoming transactions arrive on binder threads; the handlers write only to UidPackageCache
     * and DirectModeSettings, which lock internally, and pass stop requests to VpnHandler.
     */
    private static class BoostBinder extends Binder {
        private final VpnHandler handler;
        private final DirectModeSettings directModeSettings;

        public BoostBinder(Context context, VpnHandler vpnHandler) {
            this.handler = vpnHandler;
            this.directModeSettings = DirectModeSettings.getInstance(context);
        }

        /**
         * Reads a UidSnapshot and then a PackageChanges from one parcel, so the sender must write
         * them in that order. A failed snapshot is printed and skipped, but the package changes
         * are still read.
         */
        public void readUidCache(Parcel parcel) {
            try {
                UidSnapshot createFromParcel = UidSnapshot.CREATOR.createFromParcel(parcel);
                UidPackageCache.getInstance().updateEntries(createFromParcel);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            readPackageChanges(parcel);
        }

        public void readPackageChanges(Parcel parcel) {
            try {
                PackageChanges createFromParcel = PackageChanges.CREATOR.createFromParcel(parcel);
                UidPackageCache.getInstance().applyChanges(createFromParcel);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts VpnHandler instead of calling the session callback on the binder thread.
         */
        public void stopVpn() {
            this.handler.post();
        }

        /**
         * Byte 1 turns mobile direct mode on and any other value turns it off; an unchanged value
         * is not stored again.
         */
        public void readMobileDirectMode(Parcel parcel) {
            try {
                directModeSettings.setDirectMode(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_MOBILE, parcel.readByte() == 1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        public void readWifiDirectMode(Parcel parcel) {
            try {
                directModeSettings.setDirectMode(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_WIFI, parcel.readByte() == 1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Transaction codes sent by the boost service
        @Override
        protected boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // None of the cases writes a reply; unknown codes go to Binder's default handling.
            switch (i) {
                case 1:
                    readUidCache(parcel);
                    return true;
                case 2:
                    readPackageChanges(parcel);
                    return true;
                case 3:
                    stopVpn();
                    return true;
                case 4:
                    readMobileDirectMode(parcel);
                    return true;
                case 5:
                    readWifiDirectMode(parcel);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

    private static class VpnHandler extends LooperTask {
        private final TurboSessionManager.SessionCallback callback;

        VpnHandler(TurboSessionManager.SessionCallback sessionCallback) {
            super(Looper.myLooper());
            this.callback = sessionCallback;
        }

        @Override
        protected void execute() {
            this.callback.onStopRequested();
        }
    }

    /**
     * Needs a thread with a Looper, because new Handler() requires one. bindService comes last, so
     * every field is set before onServiceConnected can run.
     */
    public BoostServiceConnection(Context context, TurboSessionManager.SessionCallback sessionCallback, boolean z) {
        this.vpnStateCache = VpnStateCache.getInstance();
        this.uidCache = UidPackageCache.getInstance();
        this.context = context;
        // Both handlers bind to the constructing thread's looper, so queued sends and stop requests
        // run on that thread.
        this.handler = new Handler();
        this.vpnCallback = sessionCallback;
        this.enabled = z;
        this.stub = new BoostBinder(context, new VpnHandler(sessionCallback));
        context.bindService(new Intent(context, BoostUIService.class), this, UiConstants.BIND_FLAGS);
    }

    /**
     * Lets SendUidsTask, a separate class, reach the private sendUids.
     */
    public static void sendUidsTo(BoostServiceConnection boostServiceConnection, int[] iArr) {
        boostServiceConnection.sendUids(iArr);
    }

    private boolean isBound() {
        return this.binder != null;
    }

    /**
     * One-way transaction 5 does not wait for the service. When unbound the call does nothing, and
     * a RemoteException ends the link.
     */
    private void sendUids(int[] iArr) {
        if (isBound()) {
            UidArrayParcel uidArrayParcel = new UidArrayParcel(iArr);
            Parcel obtain = Parcel.obtain();
            uidArrayParcel.writeToParcel(obtain, 0);
            try {
                this.binder.transact(5, obtain, null, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                detach();
            }
            obtain.recycle();
        }
    }

    /**
     * Expects to be unbound and to get a non-null binder. Registering as the VpnStateCache
     * listener schedules an immediate onVpnStateChanged if state piled up while detached.
     */
    private void attachBinder(IBinder iBinder) {
        boolean z = true;
        Preconditions.checkArgument(!isBound());
        if (isBound()) {
            return;
        }
        if (iBinder == null) {
            z = false;
        }
        Preconditions.checkArgument(z);
        this.binder = iBinder;
        this.vpnStateCache.setListener(this);
        this.uidCache.setChangeListener(this);
    }

    /**
     * Clearing the UidPackageCache listener also drops its unsent changes, and removing handler
     * callbacks discards queued SendUidsTask posts. VpnStateCache keeps its pending state for the
     * next attach.
     */
    private void detach() {
        Preconditions.checkArgument(isBound());
        if (isBound()) {
            this.binder = null;
            this.vpnStateCache.setListener(null);
            this.uidCache.setChangeListener(null);
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onUidCacheChanged() {
        Preconditions.checkArgument(isBound());
        if (isBound()) {
            PackageChanges takeChangedPackages = this.uidCache.takeChangedPackages();
            Preconditions.checkArgument(!takeChangedPackages.isEmpty());
            if (takeChangedPackages.isEmpty()) {
                return;
            }
            Parcel obtain = Parcel.obtain();
            takeChangedPackages.writeToParcel(obtain, 0);
            try {
                this.binder.transact(3, obtain, null, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                detach();
            }
            obtain.recycle();
        }
    }

    @Override
    public void onVpnStateChanged() {
        Preconditions.checkArgument(isBound());
        if (isBound()) {
            VpnStatus.VpnState takePendingState = this.vpnStateCache.takePendingState();
            Preconditions.checkArgument(!takePendingState.isEmpty());
            if (takePendingState.isEmpty()) {
                return;
            }
            Parcel obtain = Parcel.obtain();
            takePendingState.writeToParcel(obtain, 0);
            try {
                this.binder.transact(2, obtain, null, 1);
            } catch (RemoteException e) {
                e.printStackTrace();
                detach();
                this.vpnStateCache.updateState(takePendingState);
            }
            obtain.recycle();
        }
    }

    /**
     * Sends both direct-mode bytes, z then z2, and the pending traffic state as synchronous
     * transaction 4, then unbinds and detaches, which ends the connection. A failed send merges
     * the state back into the cache. When unbound, nothing happens.
     */
    public void sendDirectMode(boolean z, boolean z2) {
        if (!isBound()) {
            return;
        }
        VpnStatus.VpnState takePendingState = this.vpnStateCache.takePendingState();
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        obtain.writeByte(z ? (byte) 1 : (byte) 0);
        obtain.writeByte(z2 ? (byte) 1 : (byte) 0);
        takePendingState.writeToParcel(obtain, 0);
        try {
            this.binder.transact(4, obtain, obtain2, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            this.vpnStateCache.updateState(takePendingState);
        }
        obtain2.recycle();
        obtain.recycle();
        this.context.unbindService(this);
        detach();
    }

    public TurboSessionManager.SessionCallback getVpnCallback() {
        return this.vpnCallback;
    }

    /**
     * Can be called from any thread. The send runs on the handler's thread and is dropped if
     * detach runs first.
     */
    public void postUids(int[] iArr) {
        this.handler.post(new SendUidsTask(this, iArr));
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        obtain.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        obtain.writeStrongBinder(this.stub);
        try {
            iBinder.transact(1, obtain, obtain2, 0);
            this.stub.readUidCache(obtain2);
            this.stub.readMobileDirectMode(obtain2);
            this.stub.readWifiDirectMode(obtain2);
        } catch (RemoteException e) {
            e.printStackTrace();
            this.context.unbindService(this);
            obtain2.recycle();
            obtain.recycle();
            return;
        }
        obtain2.recycle();
        obtain.recycle();
        attachBinder(iBinder);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        detach();
    }
}
