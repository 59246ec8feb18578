/*
 * Ties one timeline segment to a view: a click passes that timeline, that segment and the clicked
 * view to BlockingEventTimeline.handleItemClick, so each instance serves one item.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class BlockingEventItemClickListener implements View.OnClickListener {
   public final BlockingEventTimeline timeline;
   public final TimelineBuilder.Segment item;

   public BlockingEventItemClickListener(final BlockingEventTimeline timeline, final TimelineBuilder.Segment item) {
      this.timeline = timeline;
      this.item = item;
   }

   @Override
   public final void onClick(final View view) {
      BlockingEventTimeline.handleItemClick(this.timeline, this.item, view);
   }
}
