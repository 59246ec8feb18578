/*
 * An immutable record of saved bytes, remaining bytes and the time they were taken, passed between
 * processes as a Parcelable. writeToParcel writes the three longs in a fixed order, and CREATOR
 * reads them back in that order through the constructor.
 */
package stats;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data that savings kept from the network over a time range, the data that still went
 * through, and when the numbers were taken.
 */
public final class UsageSummary implements Parcelable {
    private final long savedBytes;
    private final long remainingBytes;
    private final long timestamp;

    public UsageSummary(long savedBytes, long remainingBytes, long timestamp) {
        this.savedBytes = savedBytes;
        this.remainingBytes = remainingBytes;
        this.timestamp = timestamp;
    }

    public long getSavedBytes() {
        return savedBytes;
    }

    public long getRemainingBytes() {
        return remainingBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format: createFromParcel reads saved, remaining, then
        // timestamp, so reordering or adding a field needs the same change in both places.
        dest.writeLong(savedBytes);
        dest.writeLong(remainingBytes);
        dest.writeLong(timestamp);
    }

    public static final Creator<UsageSummary> CREATOR = new Creator<UsageSummary>() {
        @Override
        public UsageSummary createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads line up with the
            // constructor's saved, remaining and timestamp parameters.
            return new UsageSummary(in.readLong(), in.readLong(), in.readLong());
        }

        @Override
        public UsageSummary[] newArray(int size) {
            return new UsageSummary[size];
        }
    };
}
