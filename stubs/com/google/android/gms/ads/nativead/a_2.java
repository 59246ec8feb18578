package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Stand-in for the Google Mobile Ads SDK's native ad (no registry serves the SDK). Its loader
 * (S1.e_2) has no ad network behind it, so no instance is ever made; it holds what
 * GoogleNativeAd reads and calls.
 */
public abstract class a_2 {

    /** The ad's choice info: its images. */
    public abstract static class a_3 {
        public abstract List<b_2> a();
    }

    /** One image of the ad. */
    public abstract static class b_2 {
        public abstract Drawable a();
    }

    /** Told when a load brought a native ad. */
    public interface c_2 {
        void j(a_2 nativeAd);
    }

    /** Releases the ad. */
    public abstract void a();

    public abstract a_3 b();

    /** The line under the title; the ad's key. */
    public abstract String c();

    public abstract String d();

    /** The button's text. */
    public abstract String e();

    /** The title. */
    public abstract String f();

    /** The icon. */
    public abstract b_2 g();

    /** The reasons that the user can give to mute the ad. */
    public abstract List<S1.p_2> h();

    /** Shown in place of c() when that is empty. */
    public abstract String j();

    /** Whether the ad can be muted with one of h(). */
    public abstract boolean k();

    /** Mutes the ad for the reason. */
    public abstract void l(S1.p_2 reason);

    public abstract void m(S1.o_2 listener);

    public abstract void n(S1.q_2 listener);
}
