/*
 * An immutable pair of flags: d records whether a value is set, and e holds that value. It is
 * written to a Bundle under the type number 3 and read back from one.
 */
package com.google.android.exoplayer2;

import android.os.Bundle;

public final class C0_2 extends x0_2 {
    private static final String f = P1.Y_2.k0(1);
    private static final String g = P1.Y_2.k0(2);
    public static final g_2.a_2 h = new V0.c0_2();
    private final boolean d;
    private final boolean e;

    public C0_2() {
        this.d = false;
        this.e = false;
    }

    /**
     * Unlike the no-argument constructor, this marks the value as set, so C0_2(false) is not equal
     * to C0_2().
     */
    public C0_2(boolean value) {
        this.d = true;
        this.e = value;
    }

    public static C0_2 d(Bundle bundle) {
        return e(bundle);
    }

    private static C0_2 e(Bundle bundle) {
        P1.a_2.a(bundle.getInt(x0_2.b, -1) == 3);
        // When the flag under f is false, the stored g is ignored and the unset instance is
        // returned.
        return bundle.getBoolean(f, false) ? new C0_2(bundle.getBoolean(g, false)) : new C0_2();
    }

    @Override
    public Bundle a() {
        Bundle bundle = new Bundle();
        bundle.putInt(x0_2.b, 3);
        bundle.putBoolean(f, this.d);
        bundle.putBoolean(g, this.e);
        return bundle;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof C0_2)) {
            return false;
        }
        C0_2 other = (C0_2) obj;
        return this.e == other.e && this.d == other.d;
    }

    @Override
    public int hashCode() {
        return r3.k_2.b(this.d, this.e);
    }
}
