/*
 * Restrictions listener that passes its held card to AppsUsageCard.onRestrictionsChanged each time
 * RestrictionsManager reports a change. It keeps no other state.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppsUsageCard;

public final class AppsUsageCardCallbackC implements com.opera.max.web.RestrictionsManager.ChangeListener {
    public final AppsUsageCard runUsageCardReset;

    public AppsUsageCardCallbackC(AppsUsageCard runUsageCardReset) {
        this.runUsageCardReset = runUsageCardReset;
    }

    @Override
    public final void onChanged() {
        AppsUsageCard.onRestrictionsChanged(runUsageCardReset);
    }
}
