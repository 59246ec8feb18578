/*
 * Captures a timeline, group, position and id for one item and passes them in that order, plus the
 * clicked view, to MixedTimeline.handleItemClick; the long-click listener puts position before
 * group.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class MixedTimelineItemClickListener implements View.OnClickListener {
    public final MixedTimeline timeline;
    public final BaseTimelineView.TimelineGroup group;
    public final int position;
    public final long id;

    public MixedTimelineItemClickListener(final MixedTimeline timeline, final BaseTimelineView.TimelineGroup group, final int position, final long id) {
        this.timeline = timeline;
        this.group = group;
        this.position = position;
        this.id = id;
    }

    @Override
    public final void onClick(final View view) {
        MixedTimeline.handleItemClick(this.timeline, this.group, this.position, this.id, view);
    }
}
