/*
 * Locale listener that calls AppsUsageCard.refreshCard on each locale change, passing the card it
 * was built with. It keeps no other state.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppsUsageCard;
import com.opera.max.web.LocaleUtils;

public final class AppsUsageCardCallbackA implements LocaleUtils.LocaleListener {
    public final AppsUsageCard runUsageCardTask;

    public AppsUsageCardCallbackA(AppsUsageCard runUsageCardTask) {
        this.runUsageCardTask = runUsageCardTask;
    }

    @Override
    public final void onLocaleChanged() {
        AppsUsageCard.refreshCard(runUsageCardTask);
    }
}
