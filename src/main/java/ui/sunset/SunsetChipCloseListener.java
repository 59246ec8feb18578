/*
 * Plan-change callback bound to one chip; when a plan is activated it asks SunsetChip to refresh
 * that chip's visibility.
 */
package ui.sunset;

import com.opera.max.ui.SunsetChip;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;

public final class SunsetChipCloseListener implements SubscriptionTextUtils.PlanChangeWatcher.PlanChangeCallback {
    public final SunsetChip chip;

    public SunsetChipCloseListener(SunsetChip chip) {
        this.chip = chip;
    }

    @Override
    public final void onPlanActivated() {
        SunsetChip.refreshVisibility(chip);
    }
}
