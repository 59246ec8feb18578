/*
 * Long-click counterpart of the item click listener, with position before group in both
 * constructor and handler call; handleItemLongClick's boolean is returned unchanged to tell
 * Android whether the press was consumed.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class MixedTimelineItemLongClickListener implements View.OnLongClickListener {
    public final MixedTimeline timeline;
    public final int position;
    public final BaseTimelineView.TimelineGroup group;
    public final long id;

    public MixedTimelineItemLongClickListener(final MixedTimeline timeline, final int position, final BaseTimelineView.TimelineGroup group, final long id) {
        this.timeline = timeline;
        this.position = position;
        this.group = group;
        this.id = id;
    }

    @Override
    public final boolean onLongClick(final View view) {
        return MixedTimeline.handleItemLongClick(this.timeline, this.position, this.group, this.id, view);
    }
}
