/*
 * Forwards each click to MixedTimeline.handleActionClick together with the timeline captured in
 * the constructor and the clicked view.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class MixedTimelineActionClickListener implements View.OnClickListener {
    public final MixedTimeline timeline;

    public MixedTimelineActionClickListener(final MixedTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public final void onClick(final View view) {
        MixedTimeline.handleActionClick(this.timeline, view);
    }
}
