package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.WebPolicyMonitor;

/**
 * Web policy changes trigger onWebPolicyChanged; the callback carries no data to forward.
 */
public final class SavingsWebPolicyListener implements WebPolicyMonitor.Listener {
    public final SavingsMasterNotification notification;

    public SavingsWebPolicyListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onPolicyChanged() {
        SavingsMasterNotification.onWebPolicyChanged(notification);
    }
}
