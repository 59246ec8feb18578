/*
 * Read-only view of the targeting facts an adapter can query: gender, test mode, birthday, family
 * design, keywords and child-directed treatment.
 */
package ads.mediation;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {
    int getGender();

    boolean isTesting();

    Date getBirthday();

    boolean isDesignedForFamilies();

    Set getKeywords();

    int getChildDirectedTreatment();
}
