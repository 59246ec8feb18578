/*
 * Models the device's network condition as immutable NetworkSnapshot values: carrier type, roaming
 * state, two flags and whether the VPN is active, each stamped with the time it was made.
 * NetworkStateHolder builds the first snapshot from the connectivity, roaming and VPN-state
 * monitors. Under its lock it then swaps in a new snapshot whenever an update changes a field, and
 * passes that snapshot to WebUsageManager.saveState. carrierOf and roamingOf translate platform
 * network info and the monitor's roaming values into this file's enums, and StateComparator orders
 * snapshots by timestamp.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;
import com.opera.max.vpn.NetworkStateMonitor;

import java.util.Comparator;

public abstract class NetworkState {
    public static final StateComparator STATE_COMPARATOR;
    
    static {
        STATE_COMPARATOR = new StateComparator();
    }
    
    public enum RoamingState {
        ROAMING_UNKNOWN, 
        ROAMING_HOME, 
        ROAMING_ABROAD;
        
        public boolean isAbroad() {
            return this == RoamingState.ROAMING_ABROAD;
        }
        
        public boolean isUnknown() {
            return this == RoamingState.ROAMING_UNKNOWN;
        }
    }
    
    public enum SavingsMode {
        OFF, 
        OFF_OR_APP_SAVINGS_DISABLED, 
        ON, 
        ON_AND_APP_SAVINGS_ON, 
        IGNORE;
    }
    
    public enum CarrierType {
        CARRIER_OTHER, 
        CARRIER_CELLULAR, 
        CARRIER_WIFI;
        
        public boolean isCellular() {
            return this == CarrierType.CARRIER_CELLULAR;
        }
        
        public boolean isOther() {
            return this == CarrierType.CARRIER_OTHER;
        }
    }
    
    /**
     * Every mutator returns without saving when nothing changes, except refresh, which always
     * saves.
     */
    public static class NetworkStateHolder {
        private final RoamingStateMonitor telephony;
        private NetworkSnapshot state;
        private final WebUsageManager listener;
        
        public NetworkStateHolder(final Context context, final WebUsageManager usageManager) {
            listener = usageManager;
            telephony = RoamingStateMonitor.getInstance(context);
            final NetworkInfo activeNetworkType = ConnectivityMonitor.getInstance(context).getActiveNetworkInfo();
            // flagA and flagB come from the two flags of VpnStateManager, and vpnActive comes from
            // WebConnectionManager's current-active state.
            this.state = new NetworkSnapshot(TimeSpan.now(), NetworkState.carrierOf(activeNetworkType), this.roamingFrom(activeNetworkType), VpnStateManager.getInstance(context).isFlagAEnabled(), VpnStateManager.getInstance(context).isFlagBEnabled(), WebConnectionManager.ensureInstance(context).isCurrentActive());
        }
        
        /**
         * For mobile and WiMAX networks, roaming comes straight from NetworkInfo.isRoaming. For a
         * null or any other network it falls back to the roaming monitor's state.
         */
        private RoamingState roamingFrom(final NetworkInfo networkInfo) {
            if (networkInfo == null || !NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType())) {
                return NetworkState.roamingOf(this.telephony.getRoamingState());
            }
            return networkInfo.isRoaming() ? RoamingState.ROAMING_ABROAD : RoamingState.ROAMING_HOME;
        }
        
        public synchronized NetworkSnapshot getState() {
            return this.state;
        }
        
        public synchronized void setVpnActive(final boolean active) {
            if (active != this.state.vpnActive) {
                this.state = this.state.withVpn(active);
                this.listener.saveState(this.state);
            }
        }
        
        /**
         * A null NetworkInfo is ignored rather than treated as a disconnect, and the snapshot is
         * replaced only when the carrier or the roaming state differs.
         */
        public synchronized void updateNetwork(final NetworkInfo networkInfo) {
            if (networkInfo != null) {
                final CarrierType carrierType = NetworkState.carrierOf(networkInfo);
                final RoamingState roamingState = this.roamingFrom(networkInfo);
                if (carrierType != this.state.carrier || roamingState != this.state.roaming) {
                    this.state = this.state.withNetwork(carrierType, roamingState);
                    this.listener.saveState(this.state);
                }
            }
        }
        
        public synchronized void setFlags(final boolean flagA, final boolean flagB) {
            if (flagA != this.state.flagA || flagB != this.state.flagB) {
                this.state = this.state.withFlags(flagA, flagB);
                this.listener.saveState(this.state);
            }
        }
        
        /**
         * Saves a copy with a new timestamp even though no field changed, then calls cleanup on
         * the usage manager.
         */
        public synchronized void refresh() {
            this.state = this.state.clone();
            this.listener.saveState(this.state);
            this.listener.cleanup();
        }
    }
    
    /**
     * Immutable: clone and each with method copy every field into a new snapshot stamped with
     * TimeSpan.now().
     */
    public static class NetworkSnapshot
    {
        public final boolean flagA;
        public final boolean flagB;
        public final CarrierType carrier;
        public final RoamingState roaming;
        public final long timestamp;
        public final boolean vpnActive;
    
        public NetworkSnapshot(final long timestamp, final NetworkState.CarrierType carrier, final NetworkState.RoamingState roaming, final boolean flagA, final boolean flagB, final boolean vpnActive) {
            // The null fallbacks below take effect only if Preconditions.checkArgument lets a
            // false argument through.
            Preconditions.checkArgument(carrier != null && roaming != null);
            this.timestamp = timestamp;
            this.carrier = (carrier != null) ? carrier : CarrierType.CARRIER_OTHER;
            this.roaming = ((roaming != null) ? roaming : RoamingState.ROAMING_UNKNOWN);
            this.flagA = flagA;
            this.flagB = flagB;
            this.vpnActive = vpnActive;
        }
        
        @Override
        public NetworkSnapshot clone() {
            return new NetworkSnapshot(TimeSpan.now(), this.carrier, this.roaming, this.flagA, this.flagB, this.vpnActive);
        }
        
        public NetworkSnapshot withNetwork(final CarrierType carrier, final RoamingState roaming) {
            return new NetworkSnapshot(TimeSpan.now(), carrier, roaming, this.flagA, this.flagB, this.vpnActive);
        }
        
        public NetworkSnapshot withFlags(final boolean flagA, final boolean flagB) {
            return new NetworkSnapshot(TimeSpan.now(), this.carrier, this.roaming, flagA, flagB, this.vpnActive);
        }
        
        public NetworkSnapshot withVpn(final boolean vpnActive) {
            return new NetworkSnapshot(TimeSpan.now(), this.carrier, this.roaming, this.flagA, this.flagB, vpnActive);
        }
        
        /**
         * Compares every field except the timestamp, so a refreshed copy counts as the same as its
         * source.
         */
        public boolean sameAs(final NetworkSnapshot networkSnapshot) {
            return this.carrier == networkSnapshot.carrier && this.roaming == networkSnapshot.roaming && this.flagA == networkSnapshot.flagA && this.flagB == networkSnapshot.flagB && this.vpnActive == networkSnapshot.vpnActive;
        }
        
        public boolean isVpnActive() {
            return this.vpnActive;
        }
        
        /**
         * isEnabledOn and isEnabledFor give the same answer: flagB for a secondary data mode and
         * flagA otherwise.
         */
        public boolean isEnabledOn(final DataMode dataMode) {
            return dataMode.isSecondary() ? this.flagB : this.flagA;
        }
        
        public boolean isFlagA() {
            return this.flagA;
        }
        
        public boolean isFlagB() {
            return this.flagB;
        }
        
        public boolean isEnabledFor(final DataMode chartType) {
            return chartType.isSecondary() ? this.flagB : this.flagA;
        }
    }
    
    public static class StateComparator implements Comparator<NetworkSnapshot>
    {
        @Override
        public int compare(final NetworkSnapshot networkSnapshot, final NetworkSnapshot networkSnapshot1) {
            return this.compareByTimestamp(networkSnapshot, networkSnapshot1);
        }
        
        /**
         * Orders by ascending timestamp. Comparing rather than subtracting keeps large gaps
         * between long timestamps from overflowing an int result.
         */
        public int compareByTimestamp(final NetworkSnapshot networkSnapshot, final NetworkSnapshot networkSnapshot1) {
            if (networkSnapshot.timestamp == networkSnapshot1.timestamp) {
                return 0;
            }
            if (networkSnapshot.timestamp < networkSnapshot1.timestamp) {
                return -1;
            }
            return 1;
        }
    }
    
    /**
     * Mobile and WiMAX count as cellular and Wi-Fi counts as Wi-Fi; null or any other type counts
     * as other.
     */
    public static CarrierType carrierOf(final NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return CarrierType.CARRIER_OTHER;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX: {
                return CarrierType.CARRIER_CELLULAR;
            }
            case ConnectivityManager.TYPE_WIFI: {
                return CarrierType.CARRIER_WIFI;
            }
            default: {
                return CarrierType.CARRIER_OTHER;
            }
        }
    }
    
    /**
     * Maps the monitor's ROAMING_NO to home and ROAMING_YES to abroad, and every other value to
     * unknown. A null argument makes the switch throw NullPointerException.
     */
    public static RoamingState roamingOf(final com.opera.max.web.RoamingStateMonitor.RoamingState roamingState) {
        switch (roamingState) {
            default: {
                return RoamingState.ROAMING_UNKNOWN;
            }
            case ROAMING_NO: {
                return RoamingState.ROAMING_HOME;
            }
            case ROAMING_YES: {
                return RoamingState.ROAMING_ABROAD;
            }
        }
    }
}
