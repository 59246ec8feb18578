package app.ui.listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.opera.max.ui.dashboard.CardsFragment;

/**
 * A pull-to-refresh on the layout calls handleRefresh on the owning fragment.
 */
public final class SwipeRefreshRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final CardsFragment owner;


    public SwipeRefreshRefreshListener(CardsFragment instance) {
        owner = instance;
    }
    
    @Override
    public final void onRefresh() {
        CardsFragment.handleRefresh(owner);
    }
}
