package attrs;

import com.opera.max.global.R;

/**
 * Ids of the plural strings that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class QuantityStrings {
    public static int HTTP_FIRST = R.plurals.HTTP_FIRST;
    public static int HTTP_SECOND = R.plurals.HTTP_SECOND;
    public static int TLS_FIRST = R.plurals.TLS_FIRST;
    public static int TLS_SECOND = R.plurals.TLS_SECOND;
    public static int TOTAL = R.plurals.TOTAL;
    public static int TRACKERS_FIRST = R.plurals.TRACKERS_FIRST;
    public static int TRACKERS_SECOND = R.plurals.TRACKERS_SECOND;
}
