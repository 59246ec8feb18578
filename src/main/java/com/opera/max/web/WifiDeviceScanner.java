/*
 * Finds the devices on the Wi-Fi network the phone is joined to and sorts them by whether their
 * hardware vendor is known. startScan runs a ScanTask on the thread pool. The task reads the
 * connection, works out the subnet, and limits the range to scan. It then discovers hosts, either
 * with ARP-table sweeps or with pings, and asks the gateway for reverse DNS names. Finally it
 * builds ScannedDevice entries and strips any shared search domain from their names. The result
 * returns on the main thread to handleScanResults, which fills the two vendor lists. Progress and
 * outcome go to listeners through an event dispatcher, and a lost Wi-Fi link cancels a running
 * scan.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.EventDispatcher;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.Logger;
import com.opera.max.util.MessageTask;
import com.opera.max.util.Clock;
import com.opera.max.util.TextUtil;
import com.opera.max.vpn.PrivateDnsUtils;
import com.opera.max.vpn.SystemDnsMonitor;

import common.DeviceUtils;
import com.opera.max.util.IoUtils;
import com.opera.max.web.UrlUtils;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WifiDeviceScanner {

    /**
     * The scan always publishes progress with max 100. Host discovery covers 0 to 72, the DNS
     * phase 72 to 90, and 100 means done.
     */
    public static class ScanProgress {

        public final int current;
        public final int max;

        ScanProgress(int current, int max) {
            this.current = current;
            this.max = max;
        }
    }

    /**
     * ScanFinished follows a non-null scan result and ScanFailed follows a null one. ScanCancelled
     * is posted only by cancelScan, and only when a task was running.
     */
    public enum ScanEvent {
        ScanFinished,
        ScanFailed,
        ScanCancelled,
    }

    public interface ScanListener {
        void onEvent(ScanEvent event);

        void onProgress(ScanProgress progress);
    }

    /**
     * Snapshot of the current Wi-Fi link, taken once at the start of each scan; every later step
     * of the scan reads from it.
     */
    private static class WifiConnection {
        private final String ssid;
        private final InetAddress address;
        private final NetworkInterface netInterface;
        private final DhcpInfo dhcpInfo;
        final InetAddress gatewayAddress;
        final Set<String> searchDomains;
        final boolean allowHostnameLookup;

        WifiConnection(String ssid, InetAddress address, NetworkInterface netInterface,
                       DhcpInfo dhcpInfo, boolean allowHostnameLookup) {
            this.ssid = ssid;
            this.address = address;
            this.netInterface = netInterface;
            this.dhcpInfo = dhcpInfo;
            // DhcpInfo stores addresses as ints whose low byte is the first octet, which is the
            // order intToAddress expects. When serverAddress is zero, the gateway field is used in
            // its place.
            if (dhcpInfo != null) {
                int gatewayIp = dhcpInfo.serverAddress;
                if (gatewayIp == 0)
                    gatewayIp = dhcpInfo.gateway;
                this.gatewayAddress = intToAddress(gatewayIp);
            } else {
                this.gatewayAddress = null;
            }

            // A null set means no search domains are known. runScan then falls back to
            // applySearchDomain, which guesses a shared suffix from the discovered names.
            SystemDnsMonitor dnsMonitor = SystemDnsMonitor.getInstance();
            searchDomains = dnsMonitor.getSearchDomains();
            this.allowHostnameLookup = allowHostnameLookup;
        }

        String cacheKey() {
            return gatewayAddress != null ? this.ssid + ":" + this.gatewayAddress.getHostAddress() : null;
        }
    }

    /**
     * One entry shown to the user. hostName is the only mutable field and changes only through
     * stripSearchDomain. When no name is found, hostName holds the address text.
     */
    public static class ScannedDevice {
        private String hostName;
        private final String address;
        private final WifiVendorDatabase.VendorInfo vendorInfo;
        public final boolean isGateway;
        public final boolean isSelf;
        private final boolean noVendor;
        private final boolean nameMayChange;

        /**
         * A null host marks an entry found only through reverse DNS: it gets no vendor, is neither
         * gateway nor self, and counts as noVendor.
         */
        private ScannedDevice(String hostName, String address, DiscoveredHost host,
                              boolean nameMayChange) {
            this.hostName = hostName;
            this.address = address;
            this.vendorInfo = host != null ? host.vendor : null;
            this.isGateway = host != null && host.isGatewayAddress;
            this.isSelf = host != null && host.isSelf;
            this.noVendor = host == null;
            this.nameMayChange = nameMayChange;
        }

        /**
         * Only names that came from a lookup or the cache may be shortened. The name must be
         * longer than the domain plus its dot, so it can never become empty. Example:
         * "printer.home" with domain "home" has length 12 > 5 and becomes "printer". Returns true
         * so callers stop at the first domain that matched.
         */
        private boolean stripSearchDomain(String searchDomain) {
            if (nameMayChange && hostName.length() > searchDomain.length() + 1
                    && hostName.endsWith("." + searchDomain)) {
                hostName = hostName.substring(0, hostName.length() - searchDomain.length() - 1);
                return true;
            }

            return false;
        }

        public static boolean isSweepScanEnabled() {
            return useSweepScan;
        }

        public String getHostName() {
            return hostName;
        }

        /**
         * The router icon is used only when drawGatewayIcon is set or a sweep scan found no vendor
         * icon. In sweep mode the vendor's icon name is looked up as a drawable
         * "ic_vendor_<icon>"; getIdentifier returns 0 when no such drawable exists.
         */
        public int getIconResource(Context context, boolean drawGatewayIcon) {
            if (drawGatewayIcon && isGateway) {
                return ResourceIds2.ic_router;
            } else {
                if (useSweepScan) {
                    String iconId = vendorInfo == null ? null : vendorInfo.icon;
                    int resId = iconId == null ? 0 : context.getResources().getIdentifier(
                            "drawable/ic_vendor_" + iconId, null, context.getPackageName());
                    // No vendor drawable: choose a generic icon by role. Own device first
                    // (Samsung, tablet or phone), then gateway, then devices with or without
                    // vendor data.
                    if (resId == 0) {
                        if (isSelf) {
                            if (DeviceUtils.isSamsung())
                                return ResourceIds2.ic_samsung_device;
                            else
                                return UiUtils.isTablet(context.getResources())
                                        ? ResourceIds2.ic_tablet : ResourceIds2.ic_phone;
                        } else if (isGateway) {
                            return ResourceIds2.ic_router;
                        } else {
                            return noVendor ? ResourceIds2.ic_unknown_device : ResourceIds2.ic_device;
                        }
                    } else {
                        return resId;
                    }
                } else {
                    // The probe scan never carries vendor data, so only the self and the
                    // unknown-device distinction apply here, and the gateway gets no router icon.
                    if (isSelf) {
                        if (DeviceUtils.isSamsung())
                            return ResourceIds2.ic_samsung_device;
                        else
                            return UiUtils.isTablet(context.getResources())
                                    ? ResourceIds2.ic_tablet : ResourceIds2.ic_phone;
                    } else {
                        return noVendor ? ResourceIds2.ic_unknown_device : ResourceIds2.ic_device;
                    }
                }
            }
        }

        public String getAddress() {
            return address;
        }

        public String getVendorName(Context context) {
            return vendorInfo == null ? context.getString(ResourceIds.unknown_vendor) : vendorInfo.vendorName;
        }

        public boolean hasNoVendor() {
            return vendorInfo == null;
        }

        /**
         * True when a real name was found. Without one, hostName falls back to the address and
         * equals it.
         */
        public boolean hasDifferentName() {
            return !UrlUtils.areEqual(hostName, address);
        }
    }

    /**
     * Message id 1 carries a ScanEvent and id 2 a ScanProgress. ListenerEventAdapter decodes the
     * same ids, so both classes must change together.
     */
    private static class ListenerHub extends EventDispatcher {

        void addListener(ScanListener listener) {
            add(new ListenerEventAdapter(listener));
        }

        void postProgress(ScanProgress progress) {
            post(progress, 2);
        }

        void postEvent(ScanEvent event) {
            post(event, 1);
        }
    }

    private static class ListenerEventAdapter extends MessageTask {

        ListenerEventAdapter(ScanListener listener) {
            super(listener);
        }

        /**
         * Casts the payload by message id and forwards it to the wrapped ScanListener. Unknown ids
         * are ignored, and every message is reported as handled.
         */
        @Override
        protected boolean onMessage(int targetHash, int id, int flags, Object obj) {
            switch (id) {
                case 1:
                    ((ScanListener) getListener()).onEvent((ScanEvent) obj);
                    break;
                case 2:
                    ((ScanListener) getListener()).onProgress((ScanProgress) obj);
                    break;
            }
            return true;
        }

    }

    /**
     * address and the network bounds are big-endian ints from ipToInt. gateway keeps the DhcpInfo
     * byte order, which is why splitRange reverses its bytes.
     */
    private static class SubnetRange {
        final int address;
        final int networkStart;
        final int networkEnd;
        final int gateway;

        SubnetRange(int address, int networkStart, int networkEnd, int gateway) {
            this.address = address;
            this.networkStart = networkStart;
            this.networkEnd = networkEnd;
            this.gateway = gateway;
        }
    }

    /**
     * Inclusive int address ranges to probe, with the own address and the gateway carried along so
     * scanners can skip or flag them.
     */
    private static class ScanRange {
        final int address;
        final int gateway;
        final List<Pair<Integer, Integer>> ranges = new ArrayList<>();

        ScanRange(int address, int gateway) {
            this.address = address;
            this.gateway = gateway;
        }

        ScanRange(SubnetRange subnetRange) {
            this.address = subnetRange.address;
            this.gateway = subnetRange.gateway;
            addRange(subnetRange.networkStart, subnetRange.networkEnd);
        }

        void addRange(int start, int end) {
            ranges.add(new Pair<>(start, end));
        }
    }

    /**
     * Holds the application context, not an activity, because the task is started with appContext
     * and can outlive any screen.
     */
    private class ScanTask extends AsyncTask<Void, ScanProgress, List<ScannedDevice>> {

        private final Context context;

        ScanTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<ScannedDevice> doInBackground(Void... dummy) {
            return runScan(dummy);
        }

        protected void deliverResults(List<ScannedDevice> devices) {
            handleScanResults(devices);
        }

        protected void deliverProgress(ScanProgress... progress) {
            if (progress != null && progress.length > 0)
                dispatchProgress(progress[0]);
        }

        /**
         * Runs on the main thread, so handleScanResults and the listener dispatch touch the
         * scanner's fields from there only.
         */
        @Override
        protected void onPostExecute(List<ScannedDevice> devices) {
            deliverResults(devices);
        }

        @Override
        protected void onProgressUpdate(ScanProgress... progress) {
            deliverProgress(progress);
        }

        /**
         * Any null step (no link, no interface, no subnet, failed discovery or failed DNS) and any
         * exception end the scan with null, which is reported as ScanFailed.
         */
        protected List<ScannedDevice> runScan(Void... dummy) {
            try {
                WifiConnection connection = fetchWifiConnection(context);
                if (connection == null || connection.netInterface == null)
                    return null;
                SubnetRange subnetRange = computeSubnet(connection);
                if (subnetRange == null)
                    return null;
                // Caps each window at 1024 addresses around the gateway and the own address, so
                // large subnets such as a /16 are not probed in full.
                ScanRange scanRange = splitRange(subnetRange, 1024);
                // Must run before discovery and before any cache reads, so that names from another
                // network are not used.
                hostNameCache.setKey(connection.cacheKey());
                // Restricted builds ping hosts. Other builds sweep the ARP table and get vendor
                // data, matching the useSweepScan flag that drives the icons.
                List<DiscoveredHost> discoveredHosts = BuildFlags.isRestrictedBuild()
                        ? scanWithProbes(connection, scanRange) : scanWithArp(connection, scanRange);
                if (discoveredHosts == null)
                    return null;

                Map<String, DnsScanner.PtrResult> dnsResults = new HashMap<>();
                // Reverse DNS is asked only of the gateway address. With no gateway, dnsResults
                // stays empty and names come only from the cache or from local lookup.
                if (connection.gatewayAddress != null) {
                    DnsScanner.ProgressListener listener = new DnsScanner.ProgressListener() {
                        @Override
                        public boolean isCancelled() {
                            return isAbortRequested();
                        }

                        @Override
                        public void onProgress(int current, int max) {
                            // Maps DNS progress into 72..90 of the overall bar. For example, 50 of
                            // 100 gives 72 + 50 * 18 / 100 = 81. The first and last reports are
                            // skipped; the end is published as 90 below.
                            if (current > 0 && current < max) {
                                current = 72 + current * 18 / max;
                                publishProgress(new ScanProgress(current, 100));
                            }
                        }
                    };

                    Map<String, DnsScanner.PtrResult> addresses = DnsScanner.scan(
                            scanRange.ranges, Collections.singletonList(connection.gatewayAddress), listener);
                    if (addresses == null)
                        return null;

                    dnsResults.putAll(addresses);
                    publishProgress(new ScanProgress(72 + 18, 100));
                }


                // Storing every PTR answer lets later scans on the same network name hosts from
                // the cache.
                for (Map.Entry<String, DnsScanner.PtrResult> entry : dnsResults.entrySet()) {
                    hostNameCache.put(entry.getKey(), entry.getValue());
                }

                List<ScannedDevice> devices = new ArrayList<>();
                Set<String> knownHostNames = new HashSet<>();
                for (DiscoveredHost host : discoveredHosts) {
                    // Hosts whose address cannot be normalized are dropped from the list entirely.
                    String hostAddress = UrlUtils.normalizeAddress(host.address.getHostAddress());
                    if (hostAddress == null)
                        continue;
                    String deviceName = null;
                    boolean hasDeviceName = false;
                    // The own device's user-visible name wins over any DNS name. hasDeviceName
                    // marks that this name must not be trimmed by search-domain stripping.
                    if (host.isSelf) {
                        deviceName = Clock.getDeviceName(BoostApplication.getAppContext());
                        hasDeviceName = !UrlUtils.isEmpty(deviceName);
                    }

                    // The cached name is recorded as known even when the device name is used
                    // instead, so the PTR pass below does not add it again as a separate device.
                    ExpiringCache.CacheEntry cacheEntry = hostNameCache.get(hostAddress);
                    if (cacheEntry != null && !cacheEntry.isExpired()) {
                        if (UrlUtils.isEmpty(deviceName))
                            deviceName = cacheEntry.getValue();
                        knownHostNames.add(cacheEntry.getValue());
                    }

                    // getHostName does a blocking reverse lookup and returns the address text when
                    // no name exists. Such results count as no name. The lookup is skipped when
                    // hasLocalDnsServer reported only non-local DNS.
                    if (connection.allowHostnameLookup && UrlUtils.isEmpty(deviceName)) {
                        deviceName = host.address.getHostName();
                        if (UrlUtils.isEmpty(deviceName) || UrlUtils.areEqual(deviceName, hostAddress)) {
                            deviceName = null;
                        } else {
                            knownHostNames.add(deviceName);
                        }
                    }

                    // nameMayChange is true only for names that came from the cache or a lookup,
                    // not for the own device's name and not for the address fallback.
                    devices.add(new ScannedDevice(!UrlUtils.isEmpty(deviceName) ? deviceName : hostAddress,
                            hostAddress, host, !hasDeviceName && !UrlUtils.isEmpty(deviceName)));
                }

                Map<String, Pair<Integer, String>> reverseNames = new HashMap<>();
                for (Map.Entry<String, DnsScanner.PtrResult> entry : dnsResults.entrySet()) {
                    DnsScanner.PtrResult ptr = entry.getValue();
                    String hostName = ptr.hostName;
                    if (ptr.isHostBlocked() || knownHostNames.contains(hostName))
                        continue;
                    String address = entry.getKey();
                    int ttl = ptr.ttl;
                    Pair<Integer, String> prevEntry = reverseNames.get(hostName);
                    if (prevEntry != null && (ttl < prevEntry.first
                            || ttl == prevEntry.first && address.compareTo(prevEntry.second) >= 0))
                        continue;
                    reverseNames.put(hostName, Pair.create(ttl, address));
                }

                for (Map.Entry<String, Pair<Integer, String>> entry : reverseNames.entrySet()) {
                    // These hosts answered DNS but were not discovered, so they have no vendor and
                    // their names may be stripped.
                    devices.add(new ScannedDevice(entry.getKey(), entry.getValue().second, null, true));
                }

                // With known system search domains, each name is trimmed by the first domain that
                // matches. Without them, a common suffix is inferred from the names themselves.
                if (connection.searchDomains != null) {
                    for (ScannedDevice device : devices) {
                        for (String domain : connection.searchDomains) {
                            if (device.stripSearchDomain(domain))
                                break;
                        }
                    }
                } else {
                    applySearchDomain(devices);
                }

                // Checked again after all the work, so a cancel or a Wi-Fi loss during name
                // handling still ends in null and not in a stale list.
                if (isAbortRequested())
                    return null;
                publishProgress(new ScanProgress(100, 100));
                return devices;
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
            return null;
        }

        /**
         * Infers a search domain only when at least two lookup-derived names share trailing
         * labels. A single such name with fewer than two labels stops the whole inference.
         * Example: "tv.lan" and "nas.lan" reverse to [lan, tv] and [lan, nas], prefixCount becomes
         * 2 - 1 = 1, level 0 matches "lan", and both names become "tv" and "nas".
         */
        private void applySearchDomain(List<ScannedDevice> devices) {
            int prefixCount = 0;
            List<List<String>> parts = new ArrayList<>();
            for (ScannedDevice device : devices) {
                if (!device.nameMayChange)
                    continue;
                List<String> hostParts = UrlUtils.split(device.hostName, '.', true);
                if (hostParts.size() < 2)
                    return;
                Collections.reverse(hostParts);
                parts.add(hostParts);
                // prefixCount tracks the smallest label count, since the shared suffix cannot be
                // longer than the shortest name.
                prefixCount = prefixCount == 0 ? hostParts.size() : Math.min(prefixCount, hostParts.size());
            }

            if (parts.size() < 2)
                return;

            // Leaves at least one label, so no name can lose all of its labels.
            --prefixCount;

            // the common suffix ends at the first label that is invalid or differs between hosts
            outer:
            for (int i = 0; i < prefixCount; ++i) {
                String t = null;
                for (List<String> hostParts : parts) {
                    String hostPart = hostParts.get(i);
                    if (t == null) {
                        if (UrlUtils.toValidLabel(hostPart) != null) {
                            t = hostPart;
                            continue;
                        }
                    } else if (UrlUtils.areEqual(t, hostPart)) {
                        continue;
                    }
                    prefixCount = i;
                    break outer;
                }
            }

            if (prefixCount < 1)
                return;

            // Labels are reversed back to their normal order, so the suffix is taken from the end
            // of the first host's labels.
            List<String> hostParts = parts.get(0);
            Collections.reverse(hostParts);

            String searchDomain = TextUtils.join(".", hostParts.subList(hostParts.size() - prefixCount, hostParts.size()));
            for (ScannedDevice device : devices)
                device.stripSearchDomain(searchDomain);
        }

        /**
         * Finds live hosts by pinging. This yields no vendor data; the gateway and the own address
         * are always added at the end with their flags set.
         */
        private List<DiscoveredHost> scanWithProbes(WifiConnection connection, ScanRange scanRange) {
            try {
                InetAddress gatewayAddress = intToAddress(scanRange.gateway);
                List<DiscoveredHost> discoveredHosts = new ArrayList<>();
                IcmpUtils.Listener listener = new IcmpUtils.Listener() {
                    @Override
                    public boolean isDone() {
                        return isAbortRequested();
                    }

                    @Override
                    public void onSend(int count, int total) {
                        // Only reports sent for the full PING_LIMIT count are mapped into 0..72,
                        // for example 2000 of 4000 gives 36.
                        if (count < 0 || count > total || total != PING_LIMIT)
                            return;
                        int progress = count * 72 / total;
                        publishProgress(new ScanProgress(progress, 100));
                    }
                };

                Set<InetAddress> addresses = IcmpUtils.pingAll(scanRange.ranges, PING_LIMIT, listener);
                if (addresses != null) {
                    // The gateway and the own address are removed here and appended below, so each
                    // appears once with the right gateway and self flags.
                    addresses.remove(gatewayAddress);
                    addresses.remove(connection.address);
                    for (InetAddress address : addresses) {
                        if (address != null)
                            discoveredHosts.add(new DiscoveredHost(address, null, false, false));
                    }
                }

                // Returns null when the scan was cancelled or Wi-Fi dropped, even if some hosts
                // were found.
                if (listener.isDone())
                    return null;

                if (gatewayAddress != null && !connection.address.equals(gatewayAddress))
                    discoveredHosts.add(new DiscoveredHost(gatewayAddress, null, true, false));

                // When the phone itself is the gateway, the single self entry carries both flags,
                // since the gateway entry above was skipped.
                discoveredHosts.add(new DiscoveredHost(connection.address, null,
                        connection.address.equals(gatewayAddress), true));
                // Publishes 72, the end of the discovery phase, through the same mapping.
                listener.onSend(PING_LIMIT, PING_LIMIT);
                return discoveredHosts;
            } catch (Throwable ex) {
                Logger.error(TAG, ex.getMessage());
            }
            return null;
        }

        /**
         * Repeats five rounds of nudging every address and then reading /proc/net/arp. Each new IP
         * gets a vendor from its MAC prefix. The own device is added last, with a vendor from its
         * own MAC or from the build manufacturer.
         */
        private List<DiscoveredHost> scanWithArp(WifiConnection connection, ScanRange scanRange) {
            try {
                List<DiscoveredHost> discoveredHosts = new ArrayList<>();
                List<InetAddress> addressList = new ArrayList<>();
                InetAddress gatewayAddress = intToAddress(scanRange.gateway);
                Map<String, WifiVendorDatabase.VendorInfo> vendorIndex = new HashMap<>();
                SparseArray<WifiVendorDatabase.VendorInfo> vendorDatabase = new SparseArray<>();

                final int SCAN_ROUND_COUNT = 5;
                for (int i = 0; i < SCAN_ROUND_COUNT; i++) {
                    // Progress steps are 0, 14, 28, 43 and 57 of 100, then 72 once the rounds are
                    // done.
                    WifiDeviceScanner.ScanProgress progress = new ScanProgress(
                            i * 72 / SCAN_ROUND_COUNT, 100);
                    publishProgress(progress);

                    // The datagrams make the kernel resolve each target's hardware address, and
                    // that is what fills the ARP table read after the one-second pause.
                    boolean sent = sendNameQueries(scanRange);
                    if (isAbortRequested() || !sent)
                        return null;

                    Thread.sleep(1000);
                    if (isAbortRequested())
                        return null;

                    for (ArpEntry entry : readArpTable()) {
                        // The same IP shows up again in later rounds, so only its first entry is
                        // used.
                        if (addressList.contains(entry.ipAddress))
                            continue;
                        addressList.add(entry.ipAddress);

                        WifiVendorDatabase.VendorInfo vendor = null;
                        if (entry.hardwareAddress.length() >= 8) {
                            // Takes the first three MAC octets, for example "aa:bb:cc" becomes
                            // "AABBCC". Shorter addresses get no vendor.
                            String oui = entry.hardwareAddress.substring(0, 8).replace(":", "")
                                    .toUpperCase(Locale.US);
                            // vendorIndex caches successful lookups per OUI. Failed lookups are
                            // not cached, so they are retried for the next entry with that prefix.
                            vendor = vendorIndex.get(oui);
                            if (vendor == null) {
                                try {
                                    vendor = webManager.lookup(oui);
                                } catch (Exception ex) {
                                    vendor = null;
                                }
                                if (vendor != null)
                                    vendorIndex.put(oui, vendor);
                            }
                            if (vendor != null) {
                                // vendorDatabase keeps one VendorInfo per vendorId, so all devices
                                // of a vendor share a single instance.
                                WifiVendorDatabase.VendorInfo found = vendorDatabase.get(vendor.vendorId);
                                if (found != null) {
                                    vendor = found;
                                } else {
                                    vendorDatabase.put(vendor.vendorId, vendor);
                                }
                            }
                        }
                        discoveredHosts.add(new DiscoveredHost(entry.ipAddress, vendor,
                                entry.ipAddress.equals(gatewayAddress), false));
                    }

                    if (isAbortRequested())
                        return null;
                }

                if (isAbortRequested())
                    return null;

                publishProgress(new ScanProgress(72, 100));

                WifiVendorDatabase.VendorInfo selfVendor = null;
                StringBuilder sb = new StringBuilder();
                try {
                    // Builds the own OUI from the first three bytes of the interface MAC. A null
                    // MAC, a MAC with fewer than three bytes, or an error leaves it shorter than
                    // six characters and skips the lookup.
                    byte[] mac = connection.netInterface.getHardwareAddress();
                    if (mac != null) {
                        int OUI_COUNT = 3;
                        for (int i = 0; i < OUI_COUNT && i < mac.length; i++) {
                            sb.append(String.format("%1$02X", mac[i]));
                        }
                    }
                } catch (Exception ex) {
                    // ignore
                }

                String selfOUI = sb.toString();

                if (selfOUI.length() == 6) {
                    selfVendor = vendorIndex.get(selfOUI);
                    if (selfVendor == null) {
                        try {
                            selfVendor = webManager.lookup(selfOUI);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    if (selfVendor != null) {
                        WifiVendorDatabase.VendorInfo found = vendorDatabase.get(selfVendor.vendorId);
                        if (found != null)
                            selfVendor = found;
                    }
                }

                // Falls back to the vendor built from the device maker in the constructor, which
                // may itself be null.
                if (selfVendor == null)
                    selfVendor = localVendor;

                discoveredHosts.add(new DiscoveredHost(connection.address, selfVendor, false, true));

                return discoveredHosts;
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }

            return null;
        }

        /**
         * Inclusive intervals overlap when each one starts no later than the other one ends.
         */
        private boolean rangesOverlap(long start1, long end1, long start2, long end2) {
            return end1 >= start2 && end2 >= start1;
        }

        private ScanRange splitRange(SubnetRange subnetRange, int maxRange) {
            if (subnetRange.networkEnd - subnetRange.networkStart <= maxRange)
                return new ScanRange(subnetRange);

            long rangeStart = subnetRange.networkStart & 0xffffffffl;
            long rangeEnd = subnetRange.networkEnd & 0xffffffffl;
            // The gateway is in DhcpInfo byte order, so its bytes are reversed to match the
            // big-endian bounds. A zero gateway goes below rangeStart and is clamped.
            long gatewayStart = (Integer.reverseBytes(subnetRange.gateway) & 0xffffffffl) - maxRange / 2;
            if (gatewayStart < rangeStart)
                gatewayStart = rangeStart;
            long gatewayEnd = gatewayStart + maxRange;
            if (gatewayEnd > rangeEnd)
                gatewayEnd = rangeEnd;

            long addressStart = (subnetRange.address & 0xffffffffl) - maxRange / 2;
            if (addressStart < rangeStart)
                addressStart = rangeStart;
            long addressEnd = addressStart + maxRange;
            if (addressEnd > rangeEnd)
                addressEnd = rangeEnd;

            ScanRange scanRange = new ScanRange(subnetRange.address, subnetRange.gateway);

            if (rangesOverlap(gatewayStart, gatewayEnd, addressStart, addressEnd)) {
                gatewayStart = Math.min(gatewayStart, addressStart);
                gatewayEnd = Math.max(gatewayEnd, addressEnd);
                scanRange.addRange((int) gatewayStart, (int) gatewayEnd);
            } else {
                scanRange.addRange((int) addressStart, (int) addressEnd);
                scanRange.addRange((int) gatewayStart, (int) gatewayEnd);
            }

            return scanRange;
        }

        /**
         * Sends a one-byte UDP datagram to port 137 of every address in range except the own one.
         * Send errors are ignored. Returns false only when the scan is aborted or has no range.
         */
        private boolean sendNameQueries(ScanRange scanRange) {
            if (scanRange == null)
                return false;
            for (Pair<Integer, Integer> range : scanRange.ranges) {
                for (int ip = range.first; ip <= range.second; ip++) {
                    if (isAbortRequested())
                        return false;
                    if (ip == scanRange.address)
                        continue;
                    InetAddress inetAddress = IcmpUtils.intToAddress(ip);
                    if (inetAddress == null)
                        continue;

                    // A new socket per address, closed right away; only the outgoing packet
                    // matters.
                    try (DatagramSocket socket = new DatagramSocket()) {
                        byte data[] = new byte[]{0};
                        socket.send(new DatagramPacket(data, 1, inetAddress, 137));
                    } catch (Throwable ex) {
                    }
                }
            }
            return true;
        }

        /**
         * Every scan loop polls this, so cancelScan and a dropped Wi-Fi link are both seen between
         * steps.
         */
        private boolean isAbortRequested() {
            return isCancelled() || !isWifiConnected();
        }

        private class ArpEntry {
            final InetAddress ipAddress;
            final String hardwareAddress;

            ArpEntry(InetAddress ipAddress, String hardwareAddress) {
                this.ipAddress = ipAddress;
                this.hardwareAddress = hardwareAddress;
            }
        }

        /**
         * Returns the rows read before any error, possibly none. Rows without a usable hardware
         * address or IP are skipped.
         */
        private List<ArpEntry> readArpTable() {
            List<ArpEntry> entries = new ArrayList<>();
            FileInputStream inputStream = null;
            InputStreamReader streamReader = null;
            BufferedReader reader = null;

            try {
                inputStream = new FileInputStream("/proc/net/arp");
                streamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(streamReader);

                // The first line of /proc/net/arp is the column header.
                String line = reader.readLine(); // skip first line;
                while ((line = reader.readLine()) != null) {
                    String hardwareAddress = TextUtil.getDelimitedSegment(line, 3, " ");
                    // An all-zero hardware address marks an entry that was never resolved.
                    if (hardwareAddress == null
                            || "00:00:00:00:00:00".equals(hardwareAddress)) {
                        continue;
                    }

                    // The IP is the text before the first space. A dotted IPv4 address has at most
                    // 15 characters, so a longer or empty first column rejects the row.
                    int space = line.indexOf(' ');
                    if (space <= 0 || space > 15)
                        continue;

                    String ipAddress = line.substring(0, space);
                    try {
                        entries.add(new ArpEntry(InetAddress.getByName(ipAddress), hardwareAddress));
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            } catch (Throwable ex) {
                // ignore
            } finally {
                IoUtils.closeQuietly(reader);
                IoUtils.closeQuietly(streamReader);
                IoUtils.closeQuietly(inputStream);
            }

            return entries;
        }
    }

    /**
     * A host found by probing or by ARP. vendor is null on the probe path and when no OUI lookup
     * matched.
     */
    private static class DiscoveredHost {
        final InetAddress address;
        final WifiVendorDatabase.VendorInfo vendor;
        final boolean isGatewayAddress;
        final boolean isSelf;

        DiscoveredHost(InetAddress address, WifiVendorDatabase.VendorInfo vendor,
                       boolean isGatewayAddress, boolean isSelf) {
            this.address = address;
            this.vendor = vendor;
            this.isGatewayAddress = isGatewayAddress;
            this.isSelf = isSelf;
        }
    }

    /**
     * Results that arrive after cancelScan cleared scanTask are dropped, so no ScanFinished or
     * ScanFailed follows a ScanCancelled.
     */
    private void handleScanResults(List<ScannedDevice> discoveredList) {
        if (scanTask != null) {
            scanTask = null;

            // A null list means the scan failed, and both lists become null. Otherwise every
            // device lands in exactly one list, by whether it was discovered (noVendor false) or
            // found only through DNS.
            if (discoveredList != null) {
                knownVendorDevices = new ArrayList<>();
                unknownVendorDevices = new ArrayList<>();
                for (ScannedDevice device : discoveredList) {
                    if (device.noVendor)
                        unknownVendorDevices.add(device);
                    else
                        knownVendorDevices.add(device);
                }
                listeners.postEvent(ScanEvent.ScanFinished);
            } else {
                knownVendorDevices = unknownVendorDevices = null;
                listeners.postEvent(ScanEvent.ScanFailed);
            }
        }
    }

    static {
        // The same build flag picks the ARP path in runScan, so vendor icons are used exactly when
        // ARP vendor data exists.
        useSweepScan = !BuildFlags.isRestrictedBuild();
    }

    private static final String TAG = "WifiDeviceScanner";
    private static WifiDeviceScanner instance;
    private static final boolean useSweepScan;
    /**
     * Host count passed to the ping scan; probe progress is reported only for this total.
     */
    private static final int PING_LIMIT = 4000;
    private final ListenerHub listeners = new ListenerHub();
    private ScanTask scanTask;
    private List<ScannedDevice> knownVendorDevices;
    private List<ScannedDevice> unknownVendorDevices;
    private final Context appContext;
    private final ConnectivityMonitor connectivityMonitor;
    private final ConnectivityMonitor.NetworkListener connectivityListener =
            new NetworkStateListener(this);
    /**
     * Persists across scans; runScan sets its key per network before any read.
     */
    private final ExpiringCache hostNameCache = new ExpiringCache();
    /**
     * Created on the first startScan, which also requests the OUI data used for vendor lookups.
     */
    private AsyncWebManager webManager;
    private boolean started;
    private final WifiVendorDatabase.VendorInfo localVendor;

    /**
     * Builds the fallback vendor for the own device, with vendorId -1. Samsung gets a fixed entry;
     * otherwise the build manufacturer, capitalized for the name and lowercased for the icon. An
     * empty manufacturer leaves it null.
     */
    private WifiDeviceScanner(Context context) {
        this.appContext = context.getApplicationContext();
        this.connectivityMonitor = ConnectivityMonitor.getInstance(appContext);

        WifiVendorDatabase.VendorInfo localVendor = null;

        if (DeviceUtils.isSamsung())
            localVendor = new WifiVendorDatabase.VendorInfo(-1, "Samsung", "samsung");
        else {
            String deviceVendor = Build.MANUFACTURER;
            if (!UrlUtils.isEmpty(deviceVendor)) {
                String vendorName = TextUtil.capitalizeFirst(deviceVendor, Locale.US);
                String vendorIcon = deviceVendor.toLowerCase(Locale.US);
                localVendor = new WifiVendorDatabase.VendorInfo(-1, vendorName, vendorIcon);
            }
        }

        this.localVendor = localVendor;
    }

    /**
     * Forwards a network change to onWifiLost, which cancels a running scan once Wi-Fi is down.
     */
    public static void notifyConnectivityChanged(WifiDeviceScanner instance, NetworkInfo networkInfo) {
        instance.onWifiLost(networkInfo);
    }

    private void cancelScan() {
        if (scanTask != null) {
            // cancel(false) does not interrupt the worker thread. The task stops at its next
            // isAbortRequested check, and its late result is then dropped by handleScanResults.
            scanTask.cancel(false);
            scanTask = null;
            listeners.postEvent(ScanEvent.ScanCancelled);
        }
        // The lists are cleared even with no scan running, so getters return null after a stop.
        knownVendorDevices = unknownVendorDevices = null;
    }

    /**
     * Returns the same list when it is null, empty or has no self entry. Otherwise it returns a
     * new list without any self entries.
     */
    public static List<ScannedDevice> removeSelfDevice(List<ScannedDevice> list) {
        if (list == null || list.isEmpty()) {
            return list;
        }

        boolean hasSelf = false;
        for (ScannedDevice device : list) {
            if (device.isSelf) {
                hasSelf = true;
                break;
            }
        }

        if (!hasSelf)
            return list;

        List<ScannedDevice> result = new ArrayList<>(list.size() - 1);

        for (ScannedDevice device : list) {
            if (!device.isSelf)
                result.add(device);
        }
        return result;
    }

    /**
     * Returns null when there is no WifiManager, no connection info or no valid address. The
     * network interface may still be null, which runScan checks.
     */
    private static WifiConnection fetchWifiConnection(Context context) throws SocketException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info != null) {
            String ssid = UrlUtils.stripQuotes(info.getSSID());
            // getIpAddress returns the first octet in the low byte, the order that intToAddress
            // decodes.
            int ip = info.getIpAddress();
            InetAddress inetAddress = intToAddress(ip);
            if (inetAddress == null)
                return null;

            Boolean localDns = WifiDeviceScanner.hasLocalDnsServer(context);
            // An unknown answer (null) still allows reverse lookups; only a definite "no local
            // DNS" turns them off.
            boolean allowHostnameLookup = localDns == null || localDns.booleanValue();
            return new WifiConnection(ssid, inetAddress, NetworkInterface.getByInetAddress(inetAddress),
                    wifiManager.getDhcpInfo(), allowHostnameLookup);
        }

        return null;
    }

    /**
     * Returns TRUE if a connected VPN, or else Wi-Fi, lists a site-local DNS server, and FALSE if
     * it lists only other servers or uses Private DNS. Returns null when neither network gives an
     * answer or an error occurs.
     */
    private static Boolean hasLocalDnsServer(Context context) {
        Boolean hasLocalDns = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Slot 0 holds the VPN and slot 1 the Wi-Fi network, so the VPN's DNS servers are
                // checked first.
                Network[] networks = new Network[2];
                for (Network network : cm.getAllNetworks()) {
                    if (network == null)
                        continue;
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if (networkInfo == null || !networkInfo.isConnected())
                        continue;
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            networks[1] = network;
                            break;
                        case ConnectivityManager.TYPE_VPN:
                            networks[0] = network;
                            break;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    Network network = networks[i];
                    if (network == null)
                        continue;
                    LinkProperties linkProperties = cm.getLinkProperties(network);
                    if (linkProperties == null)
                        continue;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                            || !PrivateDnsUtils.isPrivateDnsActive(linkProperties)) {
                        for (InetAddress dns : linkProperties.getDnsServers()) {
                            if (dns == null)
                                continue;
                            if (dns.isSiteLocalAddress()) {
                                hasLocalDns = Boolean.TRUE;
                                break;
                            }

                            hasLocalDns = Boolean.FALSE;
                        }
                    } else {
                        hasLocalDns = Boolean.FALSE;
                    }

                    // A network with no DNS servers leaves the answer null, and the next network
                    // is tried.
                    if (hasLocalDns != null)
                        return hasLocalDns;
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
        return null;
    }

    /**
     * Lazily creates the single shared instance. It is synchronized, so concurrent first calls
     * build only one.
     */
    public static synchronized WifiDeviceScanner getInstance(Context context) {
        if (instance == null)
            instance = new WifiDeviceScanner(context);
        return instance;
    }

    private static SubnetRange computeSubnet(WifiConnection connection) {
        NetworkInterface inetInterface = connection.netInterface;
        if (inetInterface != null) {
            for (InterfaceAddress ifAddress : inetInterface.getInterfaceAddresses()) {
                InetAddress address = ifAddress.getAddress();
                if (address == null || address.isLoopbackAddress())
                    continue;
                if (ifAddress.getBroadcast() == null)
                    continue;

                int thisAddress = ipToInt(address);
                int bits = 32 - ifAddress.getNetworkPrefixLength();
                // Clears the host bits. The arithmetic shift keeps high bits intact because they
                // are shifted back left.
                int networkStart = (thisAddress >> bits) << bits;
                if (bits > 1)
                    ++networkStart;

                int networkEnd = (networkStart | (1 << bits) - 1) - (bits > 1 ? 1 : 0);
                // The gateway keeps DhcpInfo byte order, and 0 means unknown.
                int gateway = connection.dhcpInfo != null ? connection.dhcpInfo.gateway : 0;

                return new SubnetRange(thisAddress, networkStart, networkEnd, gateway);
            }
        }
        return null;
    }

    /**
     * Big-endian packing, first octet in the high byte. Non-IPv4 addresses give 0.
     */
    private static int ipToInt(InetAddress address) {
        byte[] values = address.getAddress();
        if (values.length != 4)
            return 0;
        return ((values[0] & 0xff) << 24)
                | ((values[1] & 0xff) << 16)
                | ((values[2] & 0xff) << 8)
                | (values[3] & 0xff);
    }

    /**
     * The reverse of DhcpInfo packing, lowest byte first. For example, 0x0101A8C0 gives
     * 192.168.1.1. getByAddress accepts any four bytes, so null is not expected here.
     */
    private static InetAddress intToAddress(int value) {
        byte[] address = new byte[4];

        address[0] = (byte) (value & 0xff);
        value >>= 8;

        address[1] = (byte) (value & 0xff);
        value >>= 8;

        address[2] = (byte) (value & 0xff);
        value >>= 8;

        address[3] = (byte) (value & 0xff);

        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    private boolean isWifiConnected() {
        return connectivityMonitor.isWifiConnected();
    }

    private void onWifiLost(NetworkInfo networkInfo) {
        if (!isWifiConnected())
            cancelScan();
    }

    /**
     * Progress is dropped once the scan was cancelled or has finished.
     */
    private void dispatchProgress(ScanProgress progress) {
        if (scanTask != null)
            listeners.postProgress(progress);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing unless the feature flag is set. Repeated calls register the connectivity
     * listener only once, and startScan refuses to run until this succeeds.
     */
    public void startMonitoring() {
        if (!FeatureFlags.isNotSamsungGoEnabled())
            return;
        if (started)
            return;
        started = true;

        connectivityMonitor.addListener(connectivityListener);
    }

    /**
     * Unregisters the listener and cancels any running scan, which also clears the result lists.
     */
    public void stopMonitoring() {
        if (!started)
            return;

        started = false;
        connectivityMonitor.removeListener(connectivityListener);
        cancelScan();
    }

    /**
     * Starts a scan only when monitoring is on, no scan is running and Wi-Fi is connected.
     * Otherwise the call returns silently with no event.
     */
    public void startScan() {
        if (!started)
            return;

        if (scanTask != null)
            return;

        if (!isWifiConnected())
            return;

        if (webManager == null) {
            webManager = AsyncWebManager.getInstance(appContext);
            webManager.fetchInfo("oui.json", null);
        }

        scanTask = new ScanTask(appContext);
        // The thread pool keeps the long scan, with its one-second sleeps and blocking lookups,
        // from holding up the default serial AsyncTask queue.
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addListener(ScanListener listener) {
        listeners.addListener(listener);
    }

    public List<ScannedDevice> getKnownVendorDevices() {
        return knownVendorDevices;
    }

    public List<ScannedDevice> getUnknownVendorDevices() {
        return unknownVendorDevices;
    }

    /**
     * True from startScan until results are handled or the scan is cancelled.
     */
    public boolean isScanning() {
        return scanTask != null;
    }
}
