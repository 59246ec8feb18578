/*
 * Ad request that passes every base targeting and context value unchanged to BaseAdRequest and
 * also keeps one pf instance of its own.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.internal.ads.pf;

public class ExtendedAdRequest extends BaseAdRequest {
    private final pf config;
    public ExtendedAdRequest(Context context,
                             String adUnitId,
                             Bundle mediationExtras,
                             Bundle extras,
                             boolean isTesting,
                             Location location,
                             int gender,
                             int childDirectedTreatment,
                             String contentInfo,
                             String sessionId,
                             pf config) {
        // The first ten arguments go to the base class in the same order; only config is handled
        // here.
        super(context, adUnitId, mediationExtras, extras, isTesting, location, gender,
                childDirectedTreatment, contentInfo, sessionId);
        // The reference is stored as given, so later changes to that object are seen through this
        // field.
        this.config = config;
    }
}
