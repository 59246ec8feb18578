/*
 * Configuration listener registered by SavingsRateCache.start. Each configuration change makes the
 * cache compare and re-apply its server data.
 */
package app.ui.listeners;

import com.opera.max.util.ClientConfiguration;

public final class SavingsStatsListener implements ClientConfiguration.ConfigListener {
    public final SavingsRateCache owner;

    public SavingsStatsListener(SavingsRateCache owner) {
        this.owner = owner;
    }

    @Override
    public final void onConfigChanged() {
        SavingsRateCache.syncServerData(owner);
    }
}
