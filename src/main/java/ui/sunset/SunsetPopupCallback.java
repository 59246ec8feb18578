/*
 * Plan listener bound to one popup; each plan change rebuilds that popup's message text through
 * SunsetPopupFragment.refreshPopup.
 */
package ui.sunset;

import com.opera.max.web.PlanManager;

public final class SunsetPopupCallback implements PlanManager.PlanListener {
    public final SunsetPopupFragment popup;

    public SunsetPopupCallback(SunsetPopupFragment popup) {
        this.popup = popup;
    }

    @Override
    public final void onPlanChanged() {
        SunsetPopupFragment.refreshPopup(popup);
    }
}
