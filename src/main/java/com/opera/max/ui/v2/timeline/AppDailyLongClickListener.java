/*
 * Long-press callback binding a timeline and an Intent; AppDailyTimeline.onAppMenuClick gets both
 * with the pressed view, and its boolean tells Android whether the press was consumed.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.view.View;

public final class AppDailyLongClickListener implements View.OnLongClickListener {
   public final AppDailyTimeline timeline;
   public final Intent intent;

   public AppDailyLongClickListener(final AppDailyTimeline timeline, final Intent intent) {
      this.timeline = timeline;
      this.intent = intent;
   }

   @Override
   public final boolean onLongClick(final View view) {
      return AppDailyTimeline.onAppMenuClick(this.timeline, this.intent, view);
   }
}
