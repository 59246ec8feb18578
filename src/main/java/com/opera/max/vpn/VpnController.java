/*
 * Runs the VPN's native loop on a worker thread and feeds it control messages over a pipe. start
 * loads the per-network quality values, sets up a NetworkStateMonitor and a direct-mode listener,
 * and checks the host's policy. It then creates the pipe and thread; the loop is given the tun
 * descriptor and the pipe's read end. Session callbacks and network or direct-mode changes write
 * messages to the pipe's write end, mostly only when a cached value differs. Stop and reconnect
 * requests set a state under lock and post reconnectTimer, which tears down the thread and asks
 * the host to stop or restart.
 */
package com.opera.max.vpn;

import app.boost.vpn.DirectModeSettings;
import app.boost.vpn.TurboSessionManager;
import analytics.Analytics;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import ipc.BoostServiceBase;
import ipc.RouteConfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Pair;

import com.opera.max.util.Logger;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TurboClient;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebWhitelistManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class VpnController implements TurboSessionManager.SessionCallback {
    /**
     * Services the controller needs from its owner: the context and tun descriptor, socket
     * protection, the policy check, the notification id, and stopping or restarting the VPN.
     */
    public interface VpnHost {
        Context getContext();

        int getTunFd();

        boolean protectSocket(Socket socket);

        void setNotificationId(int id);

        boolean checkVpnPolicy(boolean request, Pair pair, boolean isBoostEnabled, boolean isTurboAvailable);

        void stop();

        void restartVpn();

        boolean isAddressAllowed(int uid, int port);
    }
    private final VpnHost host;
    /**
     * Index 0 is the read end passed to the native loop and index 1 the write end used by
     * writeToPipe; the array is null before startVpnThread and after closePipes.
     */
    private ParcelFileDescriptor[] pipeFds = null;
    private ConnectivityManager connectivityManager;
    private Thread thread = null;
    private NetworkStateMonitor networkMonitor = null;
    private RouteConfig lastRouteConfig = null;
    /**
     * allowed holds the last direct-mode result for the current network, powerSaving the last
     * boost-enabled value, and appsRestricted the last restriction flag.
     */
    private boolean allowed, powerSaving, appsRestricted;
    /**
     * In start, mode, setting and limit are loaded from image, video and audio quality for each
     * network; the active triple is the one last sent in the config.
     */
    private int wifiMode, wifiSetting, wifiLimit;
    private int mobileMode, mobileSetting, mobileLimit;
    private int activeMode, activeSetting, activeLimit;
    private int mtu;
    /**
     * Sorted uid list last written to the pipe; it starts empty, so the first non-empty list is
     * sent.
     */
    private int[] uids = new int[0];
    /**
     * Null until a stop or reconnect is requested; once StopService is set, none of the other
     * paths changes it.
     */
    private enum VpnState {
        StopService,
        StopServiceOnError,
        ReconnectVpn
    }

    private VpnState state;
    /**
     * Times are elapsedRealtime milliseconds for the pending reconnect; they are 0 until the first
     * reconnect is scheduled.
     */
    private long reconnectDeadline = 0;
    private long startTime = 0;
    /**
     * Guards state and the reconnect times, which are set both from callbacks and from the worker
     * thread through stopOnError.
     */
    private final Object lock = new Object();
    private int networkType = -1;
    private String clientId = TurboSessionManager.buildDefaultStatus();
    private Set uidSet = new HashSet<>();

    VpnController(VpnHost host) {
        this.host = host;
    }

    public static void startNativeLoop(VpnController controller, boolean running, String clientId,
                                       int mtu) {
        controller.runNativeLoop(running, clientId, mtu);
    }

    public static void notifyDirectMode(VpnController controller,
                                        DirectModeSettings.DirectModeType type,
                                        boolean enabled) {
        controller.notifyDirectModeChanged(type, enabled);
    }

    public static void notifyNetworkChanged(VpnController controller,
                                            NetworkStateMonitor monitor) {
        controller.onNetworkChanged(monitor);
    }

    /**
     * Returns without writing when no pipe exists or the write end was closed; an IOException is
     * printed, not thrown.
     */
    private void writeToPipe(byte[] data) {
        if (pipeFds == null || pipeFds[1] == null)
            return;
        try (FileOutputStream stream = new FileOutputStream(pipeFds[1].getFileDescriptor())) {
            stream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread until NativeVPN.runLoop returns. A nonzero result or any Throwable
     * counts as failure and leads to stopOnError, while a zero result just ends the thread. The
     * server connection is reset in every case.
     */
    private void runNativeLoop(boolean running, String clientId, int mtu) {
        boolean stop = false;
        try {
            int mobileMode = (int) VpnServiceHolder.getInstance().mode;
            boolean mobileBoost = VpnServiceHolder.getInstance().mobileBoost;
            boolean powerSaving = VpnServiceHolder.getInstance().powerSaving;
            String certHash = TurboSessionManager.getPolicy().getCertHash();
            TurboClient.HelloProperties helloProperties = new TurboClient.HelloProperties();
            String appName = VpnServiceHolder.getInstance().getAppName();
            stop = NativeVPN.runLoop(host.getTunFd(), pipeFds[0].getFd(), VpnServiceHolder.getInstance().serverConfig,
                    mobileMode, mobileBoost, powerSaving, running, clientId, certHash, helloProperties.brand,
                    helloProperties.platform, helloProperties.product, helloProperties.version, helloProperties.device,
                    helloProperties.mcc, helloProperties.mnc, helloProperties.getPackedExtras(), mtu, appName) != 0;
        } catch (Throwable e) {
            stop = true;
        } finally {
            TurboSessionManager.resetServerConnection();
        }
        if (stop) {
            stopOnError();
        }
    }

    /**
     * The active network counts as mobile only when it is a connected mobile or WiMAX network;
     * anything else, including no connection, uses the Wi-Fi direct-mode setting.
     */
    private boolean isNetworkAllowed() {
        Context context = host.getContext();
        boolean mobile = networkMonitor.isActiveNetworkAllowed();
        return (mobile && TurboSessionManager.isDirectModeOnMobile(context))
                || (!mobile && TurboSessionManager.isDirectModeOnWifi(context));
    }

    private int getActiveMode() {
        return networkMonitor.isActiveNetworkAllowed() ? mobileMode : wifiMode;
    }

    /**
     * Example: mode 2, setting 1, limit 3, powerSaving on, allowed off and clientId abc give
     * "2,1,3,1,0,0;abc"; the fifth field is always 0.
     */
    private String buildConfigString() {
        return String.format(Locale.US, "%d,%d,%d,%d,%d,%d;%s", activeMode, activeSetting, activeLimit,
                powerSaving ? 1 : 0, 0, allowed ? 1 : 0, clientId);
    }

    private int getActiveSetting() {
        return networkMonitor.isActiveNetworkAllowed() ? mobileSetting : wifiSetting;
    }

    private int getActiveLimit() {
        return networkMonitor.isActiveNetworkAllowed() ? mobileLimit : wifiLimit;
    }

    /**
     * Snapshots the active values into fields, so later updates compare against what the loop
     * started with. Returns false only if the pipe cannot be created; the thread is built here but
     * started by start.
     */
    private boolean startVpnThread() {
        try {
            pipeFds = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        allowed = isNetworkAllowed();
        activeMode = getActiveMode();
        activeSetting = getActiveSetting();
        activeLimit = getActiveLimit();
        mtu = TurboSessionManager.getTurboServerPort();
        powerSaving = TurboSessionManager.isBoostEnabled();
        clientId = TurboSessionManager.getServerStatus();
        // These locals give the lambda effectively final values; this local clientId holds the
        // full config string, not the status field.
        int localMtu = mtu;
        boolean running = TurboSessionManager.isServerConnected();
        String clientId = buildConfigString();
        thread = new Thread(() -> startNativeLoop(this, running, clientId,
                localMtu));
        TurboSessionManager.updateSessionCallback(this, true);
        return true;
    }

    /**
     * Cancelling the timer drops any pending stop or reconnect.
     */
    private void stopThreads() {
        closePipes();
        reconnectTimer.cancel();
    }

    /**
     * Does nothing when a stop is already set; otherwise it marks an error stop, replacing a
     * pending reconnect, and posts the timer so that the host is stopped.
     */
    private void stopOnError() {
        synchronized (lock) {
            if (state != VpnState.StopService && state != VpnState.StopServiceOnError) {
                state = VpnState.StopServiceOnError;
                reconnectTimer.post();
            }
        }
    }

    /**
     * ReconnectVpn makes the host restart the VPN; any other state makes it stop.
     */
    private final LooperTask reconnectTimer = new LooperTask() {
        @Override
        protected void runTask() {
            stopThreads();
            if (state == VpnState.ReconnectVpn) {
                host.restartVpn();
            } else {
                host.stop();
            }
        }
    };

    /**
     * The write end is closed first, then the session callback is removed and the worker thread
     * joined, and only then is the read end closed, so it stays open for as long as the loop can
     * use it.
     */
    private void closePipes() {
        if (pipeFds != null && pipeFds[1] != null) {
            try {
                pipeFds[1].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pipeFds[1] = null;
        }
        if (thread != null) {
            TurboSessionManager.updateSessionCallback(this, false);
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        if (pipeFds != null && pipeFds[0] != null) {
            try {
                pipeFds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pipeFds[0] = null;
        }
        pipeFds = null;
    }

    private void refreshUids() {
        sendUids(false);
    }

    private final NetworkStateMonitor.ChangeListener networkListener
            = new NetworkStateHandler(this);

    private final DirectModeSettings.DirectModeListener directModeListener
            = new DirectModeObserver(this);

    /**
     * Returns without sending when disconnected or while the web whitelist is active. The list is
     * sorted so order does not affect the comparison, and force resends even an unchanged list.
     */
    private void sendUids(boolean force) {
        if (!networkMonitor.isConnected()) return;

        if (WebWhitelistManager.getOrCreate(host.getContext()).isActive()) return;

        int[] currentUids = TurboSessionManager.getActiveUidArray(networkMonitor.isActiveNetworkAllowed());
        Arrays.sort(currentUids);
        if (!Arrays.equals(uids, currentUids) || force) {
            writeToPipe(NativeVPN.buildUidsMessage(currentUids));
            uids = currentUids;
        }
    }

    /**
     * Re-evaluates direct mode, then the uids on a type change, then the quality triple; each step
     * writes only if its value changed.
     */
    private void onNetworkChanged(NetworkStateMonitor monitor) {
        onPaused();
        updateNetworkType();
        updateLimits();
    }

    /**
     * Example: on Wi-Fi, a change to mobileMode leaves the triple unchanged and nothing is sent;
     * switching to mobile picks up the mobile values and sends the config.
     */
    private void updateLimits() {
        int mode = getActiveMode();
        int setting = getActiveSetting();
        int limit = getActiveLimit();
        if (activeMode == mode && activeSetting == setting && activeLimit == limit) {
            return;
        }
        activeMode = mode;
        activeSetting = setting;
        activeLimit = limit;
        sendConfig();
    }

    /**
     * The type is -1 while disconnected, so both losing and regaining a connection count as
     * changes.
     */
    private void updateNetworkType() {
        int type = networkMonitor.getActiveType();
        if (type != networkType) {
            networkType = type;
            refreshUids();
        }
    }

    private void sendConfig() {
        writeToPipe(NativeVPN.buildConfigMessage(buildConfigString()));
    }

    /**
     * The restriction message is written on every call. Only a switch from restricted to
     * unrestricted forces the uid list out, because that list may equal the cached one and would
     * otherwise be skipped.
     */
    private void setRestricted(boolean restricted, int[] whitelist) {
        writeToPipe(NativeVPN.buildRestrictionMessage(restricted, whitelist));
        if (appsRestricted != restricted) {
            appsRestricted = restricted;
            if (!restricted) {
                sendUids(true);
            }
        }
    }

    /**
     * Only the mobile and Wi-Fi direct-mode types feed isNetworkAllowed, so the other types are
     * ignored.
     */
    private void notifyDirectModeChanged(DirectModeSettings.DirectModeType type, boolean enabled) {
        if (type == DirectModeSettings.DirectModeType.DIRECT_MODE_ON_MOBILE
                || type == DirectModeSettings.DirectModeType.DIRECT_MODE_ON_WIFI) {
            onPaused();
        }
    }

    /**
     * The stop is reported as requested when state is StopService or ReconnectVpn; a null or error
     * state reports false. networkMonitor is cleared, so repeated calls skip it.
     */
    public void shutdown(boolean forceStop) {
        Context context = host.getContext();
        stopThreads();
        VpnStateManager.onVpnStopped(context, state == VpnState.StopService || state == VpnState.ReconnectVpn, forceStop);
        DirectModeSettings.getInstance(context).removeListener(directModeListener);
        if (networkMonitor != null) {
            networkMonitor.stop();
            networkMonitor = null;
        }
        VpnServiceHolder.release(context);
    }

    /**
     * networkMonitor is created before startVpnThread registers the session callback, because
     * those callbacks read it. The Wi-Fi connection state seeds appsRestricted. A failed policy
     * check or pipe makes stopOnError stop the host.
     */
    public void start(boolean allowRestart) {
        Context context = host.getContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mobileMode = TurboSessionManager.getImageQuality(context, true);
        mobileSetting = TurboSessionManager.getVideoQuality(context, true);
        mobileLimit = TurboSessionManager.getAudioQuality(context, true);
        wifiMode = TurboSessionManager.getImageQuality(context, false);
        wifiSetting = TurboSessionManager.getVideoQuality(context, false);
        wifiLimit = TurboSessionManager.getAudioQuality(context, false);

        networkMonitor = new NetworkStateMonitor(context);
        networkMonitor.setListener(networkListener);
        networkType = networkMonitor.getActiveType();

        appsRestricted = TurboSessionManager.isWifiConnected(context);
        DirectModeSettings.getInstance(context).addListener(directModeListener);
        Pair statusPair = TurboSessionManager.getStatusPair(context);
        boolean isBoostEnabled = TurboSessionManager.isBoostEnabled();
        boolean isTurboAvailable = TurboSessionManager.isTurboAvailable();
        if (host.checkVpnPolicy(false, statusPair, isBoostEnabled, isTurboAvailable) && startVpnThread()) {
            VpnStateManager.onVpnStarted(context, this, allowRestart);
            thread.start();
        } else {
            stopOnError();
        }
    }

    @Override
    public void onUidChanged(int activeUid) {
        host.setNotificationId(activeUid);
    }

    /**
     * Sends the uid map when one is built, then the uid list, route config and allowed apps; each
     * of the last three is skipped if it is unchanged.
     */
    @Override
    public void onRefresh() {
        byte[] stats = NativeVPN.buildUidMapMessage(TurboSessionManager.getUidMap(true));
        if (stats != null) {
            writeToPipe(stats);
        }
        refreshUids();
        onStarted();
        onPolicyChanged();
    }

    @Override
    public void onBytesUpdated(long interval) {
        // Ignored once a stop is set. A non-positive interval schedules a 200 ms reconnect, but
        // only if none has been scheduled yet.
        synchronized (lock) {
            if (state != null && state != VpnState.ReconnectVpn) {
                return;
            }
            state = VpnState.ReconnectVpn;
            if (interval <= 0) {
                if (reconnectDeadline == 0) {
                    startTime = SystemClock.elapsedRealtime();
                    reconnectDeadline = startTime + 200L;
                    reconnectTimer.schedule(200L);
                }
            } else {
                // Example: a first call at time 0 with 3000 sets the deadline to 3000. At 2000
                // with 2500, the new deadline 4500 is later and within 5000 of the start, so it
                // moves. At 4000 with 1500, 5500 falls outside that window and is ignored.
                long now = SystemClock.elapsedRealtime();
                long deadline = now + interval;
                if (reconnectDeadline == 0) {
                    startTime = now;
                    reconnectDeadline = deadline;
                    reconnectTimer.schedule(interval);
                } else {
                    // A pending reconnect is only pushed back within 5 seconds of the first request.
                    if (deadline <= reconnectDeadline || deadline - startTime >= 5000) {
                        return;
                    }
                    reconnectDeadline = deadline;
                    reconnectTimer.schedule(interval);
                }
            }
        }
    }

    @Override
    public int onPacket(boolean isTcp, byte[] src, int srcPort, byte[] dst, int dstPort) {
        // Returns the connection's owning uid, or -1 when the platform lacks owner lookup or the
        // address parsing or lookup throws.
        if (!FeatureFlags.supportsConnectionOwnerUid) {
            return -1;
        }
        try {
            InetSocketAddress localSocketAddress = new InetSocketAddress(InetAddress.getByAddress(src), srcPort);
            InetSocketAddress remoteSocketAddress = new InetSocketAddress(InetAddress.getByAddress(dst), dstPort);
            int uid = SocketUidResolver.resolveUid(connectivityManager, isTcp ? OsConstants.IPPROTO_TCP : OsConstants.IPPROTO_UDP, localSocketAddress, remoteSocketAddress);
            return uid;
        } catch (Throwable e) {
            Logger.error("getSocketUid()", e);
        }
        return -1;
    }

    /**
     * Each quality callback stores the Wi-Fi or mobile value and then sends the config only if the
     * active triple changed.
     */
    @Override
    public void onAudioQualityChanged(int quality, boolean mobile) {
        if (mobile) {
            mobileLimit = quality;
        } else {
            wifiLimit = quality;
        }
        updateLimits();
    }

    @Override
    public void onImageQualityChanged(int quality, boolean mobile) {
        if (mobile) {
            mobileMode = quality;
        } else {
            wifiMode = quality;
        }
        updateLimits();
    }

    @Override
    public void onVideoQualityChanged(int quality, boolean mobile) {
        if (mobile) {
            mobileSetting = quality;
        } else {
            wifiSetting = quality;
        }
        updateLimits();
    }

    /**
     * lastRouteConfig starts null, so the first call always sends.
     */
    @Override
    public void onStarted() {
        RouteConfig routeConfig = TurboSessionManager.getRouteConfig();
        if (!routeConfig.equals(lastRouteConfig)) {
            writeToPipe(NativeVPN.buildRouteConfigMessage(routeConfig));
            lastRouteConfig = routeConfig;
        }
    }

    @Override
    public void onAppsChanged(boolean isRestricted, int[] activeUids) {
        setRestricted(isRestricted, activeUids);
    }

    @Override
    public void onHostChanged(String host) {
        writeToPipe(NativeVPN.buildHostMessage(host));
    }

    @Override
    public void onExtrasReceived(byte[] packedHeaders) {
        writeToPipe(NativeVPN.buildExtrasMessage(packedHeaders));
    }

    @Override
    public void onStopped() {
        refreshUids();
    }

    /**
     * Restricted apps change which uids the tunnel takes.
     */
    @Override
    public void onRestrictionsChanged() {
        refreshUids();
    }

    @Override
    public void onTeardown() {
        writeToPipe(NativeVPN.buildTeardownMessage());
    }

    @Override
    public int onConnectionState(boolean request, Pair status, boolean dataSaving, boolean mobileAllowed) {
        return host.checkVpnPolicy(request, status, dataSaving, mobileAllowed) ? host.getTunFd() : -1;
    }

    @Override
    public void onDnsChanged(String dnsAddress) {
        writeToPipe(NativeVPN.buildDnsMessage(dnsAddress));
    }

    @Override
    public void onWebAppChanged() {
        String status = TurboSessionManager.getServerStatus();
        if (!StringUtils.equals(clientId, status)) {
            clientId = status;
            sendConfig();
        }
    }

    /**
     * mtu holds the value from getTurboServerPort; a change sends its own message rather than the
     * config.
     */
    @Override
    public void onNetworkChanged() {
        int newMtu = TurboSessionManager.getTurboServerPort();
        if (mtu != newMtu) {
            mtu = newMtu;
            writeToPipe(NativeVPN.buildMtuMessage(newMtu));
        }
    }

    /**
     * Recomputes the direct-mode check and sends the config only when the result flips.
     */
    @Override
    public void onPaused() {
        boolean isNetworkAllowed = isNetworkAllowed();
        if (isNetworkAllowed != allowed) {
            allowed = isNetworkAllowed;
            sendConfig();
        }
    }

    /**
     * Overrides a pending reconnect or error stop; repeated stop requests post the timer only
     * once.
     */
    @Override
    public void onStopRequested() {
        synchronized (lock) {
            if (state == VpnState.StopService) {
                return;
            }
            state = VpnState.StopService;
            reconnectTimer.post();
        }
    }

    /**
     * When the boost value changes, a refresh is scheduled after 1000 if the boost service isn't
     * running and analytics is enabled; otherwise it is requested at once.
     */
    @Override
    public void onBoostChanged() {
        boolean isBoostEnabled = TurboSessionManager.isBoostEnabled();
        if (powerSaving != isBoostEnabled) {
            powerSaving = isBoostEnabled;
            if (!BoostServiceBase.isRunning() && Analytics.getInstance().isEnabled()) {
                TurboSessionManager.scheduleRefresh(1000);
            } else {
                TurboSessionManager.requestRefresh();
            }
        }
    }

    /**
     * The sets are compared by membership, so only a real change rewrites the allowed apps.
     */
    @Override
    public void onPolicyChanged() {
        Set allowedApps = TurboSessionManager.getAllowedApps();
        if (!allowedApps.equals(uidSet)) {
            writeToPipe(NativeVPN.buildAllowedAppsMessage(allowedApps));
            uidSet = allowedApps;
        }
    }

    @Override
    public void onDataChanged() {
        writeToPipe(NativeVPN.buildDataChangedMessage());
    }

    @Override
    public boolean isPortAllowed(int uid, int port) {
        return host.isAddressAllowed(uid, port);
    }

    @Override
    public boolean isSocketAllowed(Socket socket) {
        return host.protectSocket(socket);
    }
}
