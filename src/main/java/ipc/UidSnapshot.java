/*
 * Writes a uid-to-package-names table to a Parcel: first the number of entries, then for each
 * entry its uid followed by its names as a string list. The creator reads back in exactly this
 * order, so the two methods must change together.
 */
package ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed apps' package names by uid, sent from the screens to the VPN.
 */
public class UidSnapshot implements Parcelable {
    public final SparseArray<Set<String>> packagesByUid;

    public UidSnapshot(SparseArray<Set<String>> packagesByUid) {
        this.packagesByUid = packagesByUid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(packagesByUid.size());
        for (int i = 0; i < packagesByUid.size(); i++) {
            parcel.writeInt(packagesByUid.keyAt(i));
            // Each name set goes out as a list, since Parcel has no set writer.
            parcel.writeStringList(new ArrayList<>(packagesByUid.valueAt(i)));
        }
    }

    public static final Creator<UidSnapshot> CREATOR = new Creator<UidSnapshot>() {
        @Override
        public UidSnapshot createFromParcel(Parcel parcel) {
            int size = parcel.readInt();
            // The array is sized to the count up front. append fits here because keyAt yields keys
            // in ascending order when writing, so each uid read goes on the end.
            SparseArray<Set<String>> packages = new SparseArray<>(size);
            for (int i = 0; i < size; i++) {
                int uid = parcel.readInt();
                List<String> names = new ArrayList<>();
                parcel.readStringList(names);
                // Rebuilding as a HashSet gives the receiver sets of its own.
                packages.append(uid, new HashSet<>(names));
            }
            return new UidSnapshot(packages);
        }

        @Override
        public UidSnapshot[] newArray(int size) {
            return new UidSnapshot[size];
        }
    };
}
