/*
 * Pairs an Activity with a label in an immutable holder that can only be built through the static
 * factory.
 */
package app.seldevo;

import android.app.Activity;

public class ActivityTarget {
    public final Activity activity;
    public final String label;

    private ActivityTarget(Activity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    public static ActivityTarget of(Activity activity, String label) {
        return new ActivityTarget(activity, label);
    }
}
