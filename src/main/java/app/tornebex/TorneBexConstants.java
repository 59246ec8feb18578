/*
 * Holds one feature constant named "trusted_time" with the number 1, and an array containing that
 * instance.
 */
package app.tornebex;

public abstract class TorneBexConstants {
    public static final u2.d_2 TRUSTED_TIME_FEATURE = new u2.d_2("trusted_time", 1L);
    public static final u2.d_2[] TRUSTED_TIME_FEATURES = { TorneBexConstants.TRUSTED_TIME_FEATURE };
}
