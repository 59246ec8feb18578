/*
 * Wraps an int array of uids for a Parcel. writeIntArray and createIntArray pair up, so the reader
 * gets a new array with the same length and values, and a null array comes back as null.
 */
package ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list of uids sent between the screens and the VPN.
 */
public class UidArrayParcel implements Parcelable {
    public final int[] uids;

    public UidArrayParcel(int[] uids) {
        this.uids = uids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeIntArray(uids);
    }

    public static final Creator<UidArrayParcel> CREATOR = new Creator<UidArrayParcel>() {
        @Override
        public UidArrayParcel createFromParcel(Parcel parcel) {
            // createIntArray reads the length that writeIntArray put first, then that many ints.
            return new UidArrayParcel(parcel.createIntArray());
        }

        @Override
        public UidArrayParcel[] newArray(int size) {
            return new UidArrayParcel[size];
        }
    };
}
