package resources;

import com.opera.max.global.R;

/**
 * Ids of the strings that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class ResIdUtils {
    public static int dns_conflict_negative = R.string.dns_conflict_negative;
    public static int dns_conflict_positive = R.string.dns_conflict_positive;
    public static int turn_off_confirm = R.string.turn_off_confirm;
}
