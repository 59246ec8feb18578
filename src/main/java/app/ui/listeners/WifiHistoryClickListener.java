/*
 * Click listener that forwards each click, with the clicked view, to
 * WifiHistoryFragment.onAlertsClick for the fragment supplied when the listener was built.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.WifiHistoryFragment;

public final class WifiHistoryClickListener implements View.OnClickListener {
    public final WifiHistoryFragment fragment;

    public WifiHistoryClickListener(WifiHistoryFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View view) {
        WifiHistoryFragment.onAlertsClick(fragment, view);
    }
}
