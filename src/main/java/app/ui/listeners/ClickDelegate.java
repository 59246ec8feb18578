package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsTimelineFragment;

/**
 * Routes every click to SavingsTimelineFragment.handleRateClick, passing the held fragment and
 * the clicked view.
 */
public final class ClickDelegate implements View.OnClickListener {
   public final SavingsTimelineFragment fragment;

   public ClickDelegate(SavingsTimelineFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      SavingsTimelineFragment.handleRateClick(this.fragment, view);
   }
}
