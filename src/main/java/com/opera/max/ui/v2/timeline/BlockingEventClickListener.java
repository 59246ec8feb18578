/*
 * Routes each click to BlockingEventTimeline.handleClick, passing the timeline fixed at
 * construction along with the clicked view.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class BlockingEventClickListener implements View.OnClickListener {
    public final BlockingEventTimeline timeline;

    public BlockingEventClickListener(final BlockingEventTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public final void onClick(final View view) {
        BlockingEventTimeline.handleClick(this.timeline, view);
    }
}
