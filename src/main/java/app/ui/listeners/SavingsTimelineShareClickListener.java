/*
 * Click listener that forwards each click, with the clicked view, to
 * SavingsTimelineFragment.onShareButtonClick for the fragment supplied when the listener was
 * created.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsTimelineFragment;

public final class SavingsTimelineShareClickListener implements View.OnClickListener {
    public final SavingsTimelineFragment owner;

    public SavingsTimelineShareClickListener(SavingsTimelineFragment instance) {
        owner = instance;
    }
    
    @Override
    public final void onClick(View view) {
        SavingsTimelineFragment.onShareButtonClick(owner, view);
    }
}
