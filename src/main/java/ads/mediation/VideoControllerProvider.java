/*
 * Supplies a TitledCard through its single getVideoController method.
 */
package ads.mediation;

import adclient.TitledCard;

public interface VideoControllerProvider {
    TitledCard getVideoController();
}
