package stats;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseLongArray;

/**
 * Counts of handled requests by action type (blocked ads, blocked images, trackers, ...), as the
 * modes service reports them to the web view.
 */
public final class TrafficStats2 implements Parcelable {
    private final SparseLongArray counts;

    /** Null gives no counts. */
    public TrafficStats2(SparseLongArray counts) {
        this.counts = counts != null ? counts : new SparseLongArray();
    }

    /** 0 for a type without a count. */
    public long getCount(int type) {
        return counts.get(type, 0L);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(counts.size());
        for (int i = 0; i < counts.size(); i++) {
            dest.writeInt(counts.keyAt(i));
            dest.writeLong(counts.valueAt(i));
        }
    }

    public static final Creator<TrafficStats2> CREATOR = new Creator<TrafficStats2>() {
        @Override
        public TrafficStats2 createFromParcel(Parcel in) {
            int size = in.readInt();
            SparseLongArray counts = new SparseLongArray(Math.max(size, 0));
            for (int i = 0; i < size; i++) {
                int type = in.readInt();
                counts.put(type, in.readLong());
            }
            return new TrafficStats2(counts);
        }

        @Override
        public TrafficStats2[] newArray(int size) {
            return new TrafficStats2[size];
        }
    };
}
