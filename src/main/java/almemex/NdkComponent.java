/*
 * Adapts a Crashlytics NDK registrar to the h_2 interface by forwarding each a(e_2) call, together
 * with the stored registrar and the given container, to the registrar's static a method.
 */
package almemex;

import G3.e_2;
import G3.h_2;

import com.google.firebase.crashlytics.ndk.CrashlyticsNdkRegistrar;

public final class NdkComponent implements h_2 {

    public final CrashlyticsNdkRegistrar registrar;

    public NdkComponent(CrashlyticsNdkRegistrar crashlyticsNdkRegistrar) {
        this.registrar = crashlyticsNdkRegistrar;
    }

    @Override
    public final Object a(e_2 container) {
        return CrashlyticsNdkRegistrar.a(this.registrar, container);
    }
}
