package app.tornebex;

import Q2.H2_2;
import Q2.M_2;
import Q2.U_2;
import Q2.X_2;
import Q2.Z_2;
import Q2.c0_2;
import Q2.d0_2;
import Q2.y_2;

import X2.h_2;
import X2.k_2;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class TorneBexAdapter implements X2.b_2 {
    /* Wraps a successful client result for use on the main executor; other results are handed to c0_2. */
    public final Context appContext;

    /**
     * TorneBexProvider passes the application context here.
     */
    public TorneBexAdapter(Context context) {
        this.appContext = context;
    }

    @Override
    public final Object a(h_2 task) {
        if (task.q()) {
            Context context = this.appContext;
            y_2 response = (y_2) task.m();
            // The callback executor is the main-thread executor of the stored context. It is
            // labelled "TorneBexClientAdapter".
            return k_2.f(new M_2(new U_2(new Z_2(response),
                                         new H2_2(ContextCompat.getMainExecutor(context), d0_2.a("TorneBexClientAdapter"))),
                                 X_2.a(context)));
        }
        return c0_2.a(task);
    }
}
