package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDailyTimelineFragment;
import com.opera.max.ui.v2.timeline.TimelineBuilder;

/**
 * On each completed timeline build, calls AppDailyTimelineFragment.callApplyVisibility for the fragment held
 * here.
 */
public final class TimelineChangeListener implements TimelineBuilder.Callback {
   public final AppDailyTimelineFragment fragment;

   public TimelineChangeListener(AppDailyTimelineFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onComplete() {
      AppDailyTimelineFragment.callApplyVisibility(this.fragment);
   }
}
