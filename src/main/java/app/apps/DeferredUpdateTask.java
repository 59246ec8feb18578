/*
 * Captures the arguments of a rule update at construction and, when run, passes them unchanged to
 * the static BlockingAdapter.doToggleBlocked, so the update can be queued and applied later.
 */
package app.apps;

import com.opera.max.web.AppManager;
import com.opera.max.web.AccessRule;

/**
 * Applies a rule update on the owning adapter when run.
 */
public final class DeferredUpdateTask implements Runnable {
    /**
     * Fields are public and final; run reads them as they were when the task was built.
     */
    public final SavingsAppsFragment.BlockingAdapter owner;
    public final boolean allowed;
    public final boolean notify;
    public final AccessRule rule;
    public final AppManager.AppInfo item;

    public DeferredUpdateTask(
            final SavingsAppsFragment.BlockingAdapter owner
            , final boolean allowed
            , final boolean notify
            , final AccessRule rule
            , final AppManager.AppInfo item) {
        this.owner = owner;
        this.allowed = allowed;
        this.notify = notify;
        this.rule = rule;
        this.item = item;
    }

    @Override
    public final void run() {
        SavingsAppsFragment.BlockingAdapter.doToggleBlocked(owner, allowed, notify, rule, item);
    }
}
