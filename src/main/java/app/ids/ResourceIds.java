/*
 * Holds mutable static int fields, each set to the number in its own name.
 */
package app.ids;

public abstract class ResourceIds {
    public static int resId2131821468 = 2131821468;
    public static int resId2131821471 = 2131821471;
    public static int resId2131821472 = 2131821472;
    public static int resId2131821473 = 2131821473;
    public static int resId2131821474 = 2131821474;
}
