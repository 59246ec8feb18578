/*
 * Holds traffic counters in two maps keyed by package name, one of rule entries and one of socket
 * entries, and moves them across a Parcel. mergeRule and mergeSocket create an entry for a new
 * name or add to an existing one. createFromParcel rebuilds a state by merging each record it
 * reads into an empty state. Writing and reading follow the same order: the rule count and its
 * records, then the socket count and its records.
 */
package ipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The traffic the VPN counted since it last reported: bytes by web app (rules) and by app
 * (sockets), keyed by their names.
 */
public class VpnStatus {

    public static class VpnRuleEntry {
        private final String packageName;
        /**
         * The counters are not final so that merges can add to them in place.
         */
        private long rxBytes;
        private long txBytes;

        VpnRuleEntry(String packageName, long rxBytes, long txBytes) {
            this.packageName = packageName;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }
    }

    public static class VpnSocketEntry {
        private final String packageName;
        private long rxBytes;
        private long txBytes;
        private long duration;

        VpnSocketEntry(String packageName, long rxBytes, long txBytes, long duration) {
            this.packageName = packageName;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.duration = duration;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public long getDuration() {
            return duration;
        }
    }

    public static class VpnState implements Parcelable {
        /**
         * Each entry also keeps its name, which writeToParcel writes from the entry itself.
         */
        public final Map<String, VpnRuleEntry> rules = new HashMap<>();
        public final Map<String, VpnSocketEntry> sockets = new HashMap<>();

        public boolean isEmpty() {
            return rules.isEmpty() && sockets.isEmpty();
        }

        /** Adds to the web app's counts; true when they grew or the app is new here. */
        public boolean mergeRule(String packageName, long rxBytes, long txBytes) {
            VpnRuleEntry entry = rules.get(packageName);
            if (entry == null) {
                // A new name reports true even when both counts are zero.
                rules.put(packageName, new VpnRuleEntry(packageName, rxBytes, txBytes));
                return true;
            }
            entry.rxBytes += rxBytes;
            entry.txBytes += txBytes;
            // An existing entry grows in place, and the result says whether anything was added.
            // For example, with rx 100 and tx 50 already counted, merging 20 and 0 gives 120 and
            // 50 and returns true, while merging 0 and 0 changes nothing and returns false.
            return rxBytes != 0 || txBytes != 0;
        }

        /** Adds to the app's counts and time; true when they grew or the app is new here. */
        public boolean mergeSocket(String packageName, long rxBytes, long txBytes, long duration) {
            VpnSocketEntry entry = sockets.get(packageName);
            if (entry == null) {
                sockets.put(packageName, new VpnSocketEntry(packageName, rxBytes, txBytes, duration));
                return true;
            }
            entry.rxBytes += rxBytes;
            entry.txBytes += txBytes;
            entry.duration += duration;
            // This is the same rule with duration included: an entry at duration 5 merged with 0,
            // 0, 0 stays at 5 and returns false.
            return rxBytes != 0 || txBytes != 0 || duration != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The count goes first so that the reader knows how many records follow.
            parcel.writeInt(rules.size());
            for (VpnRuleEntry entry : rules.values()) {
                parcel.writeString(entry.packageName);
                parcel.writeLong(entry.rxBytes);
                parcel.writeLong(entry.txBytes);
            }
            parcel.writeInt(sockets.size());
            for (VpnSocketEntry entry : sockets.values()) {
                parcel.writeString(entry.packageName);
                parcel.writeLong(entry.rxBytes);
                parcel.writeLong(entry.txBytes);
                parcel.writeLong(entry.duration);
            }
        }

        public static final Creator<VpnState> CREATOR = new Creator<VpnState>() {
            @Override
            public VpnState createFromParcel(Parcel parcel) {
                VpnState state = new VpnState();
                for (int i = parcel.readInt(); i > 0; i--) {
                    // Java evaluates arguments left to right, so the name, rx and tx are read in
                    // the order writeToParcel wrote them.
                    state.mergeRule(parcel.readString(), parcel.readLong(), parcel.readLong());
                }
                // Socket records follow the rule records and carry a fourth long for the duration.
                for (int i = parcel.readInt(); i > 0; i--) {
                    state.mergeSocket(parcel.readString(), parcel.readLong(), parcel.readLong(), parcel.readLong());
                }
                return state;
            }

            @Override
            public VpnState[] newArray(int size) {
                return new VpnState[size];
            }
        };
    }
}
