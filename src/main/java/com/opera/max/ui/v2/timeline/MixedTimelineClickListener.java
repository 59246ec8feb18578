/*
 * Forwards each click to MixedTimeline.handleClick, pairing the timeline captured at construction
 * with the view that was clicked.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class MixedTimelineClickListener implements View.OnClickListener {
    public final MixedTimeline timeline;

    public MixedTimelineClickListener(final MixedTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public final void onClick(final View view) {
        MixedTimeline.handleClick(this.timeline, view);
    }
}
