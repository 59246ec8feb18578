/*
 * Click handler that bindCustomView attaches to the background-data card once two or more ranked
 * apps exist; it opens the bad-apps dialog through the adapter.
 */
package app.apps;

import android.view.View;

public final class BadAppsClickListener implements View.OnClickListener {
    public final BlockedAppsFragment.AppListAdapter owner;

    public BadAppsClickListener(BlockedAppsFragment.AppListAdapter appListAdapter) {
        this.owner = appListAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BlockedAppsFragment.AppListAdapter.onBadAppsRowClickStatic(this.owner, view);
    }
}
