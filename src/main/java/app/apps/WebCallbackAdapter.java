/*
 * Restriction change listener holding an adapter; each onChanged call passes it to the static
 * BlockingAdapter.doRefreshLists.
 */
package app.apps;

import com.opera.max.web.AppWebRestrictions;

/**
 * Forwards restriction changes to the owning adapter.
 */
public final class WebCallbackAdapter implements AppWebRestrictions.ChangeListener {
    public final SavingsAppsFragment.BlockingAdapter owner;

    public WebCallbackAdapter(SavingsAppsFragment.BlockingAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        SavingsAppsFragment.BlockingAdapter.doRefreshLists(owner);
    }
}
