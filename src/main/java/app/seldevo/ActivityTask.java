/*
 * Holds an activity and a plan so that a later run opens the plan purchase dialog for that pair.
 */
package app.seldevo;

import android.app.Activity;

public final class ActivityTask implements Runnable {
    public final Activity activity;
    public final SeldeVo product;

    public ActivityTask(final Activity activity, final SeldeVo product) {
        this.activity = activity;
        this.product = product;
    }

    @Override
    public void run() {
        PlanPurchaseDialog.show(activity, product);
    }
}
