/*
 * Holds a milestone segment rather than a timeline; a click hands that segment and the clicked
 * view to MixedTimeline.handleGroupClick.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class MixedTimelineGroupClickListener implements View.OnClickListener {
    public final TimelineBuilder.MilestoneSegment group;

    public MixedTimelineGroupClickListener(final TimelineBuilder.MilestoneSegment group) {
        this.group = group;
    }

    @Override
    public final void onClick(final View view) {
        MixedTimeline.handleGroupClick(this.group, view);
    }
}
