/*
 * Plan listener that calls MainActivity.handlePlanChange with the activity it holds whenever
 * PlanManager reports a plan change.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityCallbackA implements com.opera.max.web.PlanManager.PlanListener {
    public final MainActivity mainActivity;

    public MainActivityCallbackA(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onPlanChanged() {
        MainActivity.handlePlanChange(mainActivity);
    }
}
