/*
 * Carries a set of package names across a Parcel as a list of strings. The creator rebuilds a
 * HashSet from that list, so the receiving side gets a new set of its own, and the order in which
 * the names were written is not kept.
 */
package ipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of package names sent between the screens and the VPN: the apps the VPN routes, or those
 * whose state changed.
 */
public class PackageChanges implements Parcelable {
    public final Set<String> packages;

    public PackageChanges(Set<String> packages) {
        this.packages = packages;
    }

    public boolean isEmpty() {
        return packages.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The set is copied into a list because Parcel writes string lists, not sets. The list's
        // order is the set's iteration order.
        parcel.writeStringList(new ArrayList<>(packages));
    }

    public static final Creator<PackageChanges> CREATOR = new Creator<PackageChanges>() {
        @Override
        public PackageChanges createFromParcel(Parcel parcel) {
            List<String> list = new ArrayList<>();
            parcel.readStringList(list);
            return new PackageChanges(new HashSet<>(list));
        }

        @Override
        public PackageChanges[] newArray(int size) {
            return new PackageChanges[size];
        }
    };
}
