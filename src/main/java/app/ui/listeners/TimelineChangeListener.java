package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDailyTimelineFragment;
import com.opera.max.ui.v2.timeline.Timeline;

/**
 * On each timeline change, calls AppDailyTimelineFragment.refreshVisibility for the fragment held
 * here.
 */
public final class TimelineChangeListener implements Timeline.ChangeListener {
   public final AppDailyTimelineFragment fragment;

   public TimelineChangeListener(AppDailyTimelineFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onChanged() {
      AppDailyTimelineFragment.refreshVisibility(this.fragment);
   }
}
