/*
 * Creates an o_2 client over the given context, then chains a TorneBexAdapter onto the result of
 * the client's a() call. The adapter is built with the application context, not with the caller's
 * context.
 */
package app.tornebex;

import Q2.o_2;
import Q2.w2_2;
import Q2.z_2;

import X2.h_2;

import android.content.Context;

public abstract class TorneBexProvider {
    public static h_2 initialize(Context context) {
        return initializeWith(context, new o_2(context));
    }

    private static h_2 initializeWith(Context context, z_2 client) {
        Context applicationContext = context.getApplicationContext();
        return client.a().k(w2_2.a(), new TorneBexAdapter(applicationContext));
    }
}
