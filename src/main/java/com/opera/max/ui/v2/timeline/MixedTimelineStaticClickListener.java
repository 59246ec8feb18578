/*
 * Stateless: every click, from any view, goes straight to MixedTimeline.handleStaticClick with
 * only the view.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

public final class MixedTimelineStaticClickListener implements View.OnClickListener {
    public MixedTimelineStaticClickListener() {
    }

    @Override
    public final void onClick(final View view) {
        MixedTimeline.handleStaticClick(view);
    }
}
