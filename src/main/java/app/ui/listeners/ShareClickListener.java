package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsTimelineFragment;

/**
 * Share button clicks go, with the view, to handleShareClick on the owner.
 */
public final class ShareClickListener implements View.OnClickListener {
    public final SavingsTimelineFragment owner;

    public ShareClickListener(SavingsTimelineFragment instance) {
        owner = instance;
    }
    
    @Override
    public final void onClick(View view) {
        SavingsTimelineFragment.handleShareClick(owner, view);
    }
}
