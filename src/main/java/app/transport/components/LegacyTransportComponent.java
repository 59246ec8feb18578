/*
 * Implements h_2 by passing the component container to TransportRegistrar.a and returning its
 * result.
 */
package app.transport.components;

import G3.h_2;

import com.google.firebase.datatransport.TransportRegistrar;

public final class LegacyTransportComponent implements h_2 {
    @Override
    public final Object a(G3.e_2 componentContainer) {
        return TransportRegistrar.a(componentContainer);
    }
}
