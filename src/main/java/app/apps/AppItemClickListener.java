/*
 * Forwards each row click to AppUsageAdapter.accessOnRowClick, passing the adapter given at
 * construction along with the clicked view.
 */
package app.apps;

import android.view.View;

public final class AppItemClickListener implements View.OnClickListener {
    public final AppUsageAdapter owner;

    public AppItemClickListener(AppUsageAdapter appUsageAdapter) {
        this.owner = appUsageAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppUsageAdapter.accessOnRowClick(this.owner, view);
    }
}
