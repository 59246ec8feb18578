package k2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardedAd (no registry serves the SDK). No ad
 * network is behind it: a load always ends, on the main thread, in the callback's failure with
 * "no fill", so no instance is ever made.
 */
public abstract class c_2 {

    public static void c(Context context, String adUnitId, S1.f_2 request, d_2 callback) {
        S1.m_2.postNoFill(callback::a);
    }

    /** The response extras. */
    public abstract Bundle a();

    public abstract void d(S1.l_2 callback);

    /** Sets the server-side verification data. */
    public abstract void e(String customData);

    public abstract void f(S1.q_2 listener);

    public abstract void g(Activity activity, S1.r_2 listener);
}
