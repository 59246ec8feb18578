/*
 * Click listener that stores a SeeTimelineCard and a data mode, and passes each click, with the
 * clicked view, to SeeTimelineCard.onDetailsClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.ui.v2.timeline.DataMode;

public final class SeeTimelineCardClickListener implements View.OnClickListener {
    public final SeeTimelineCard card;
    public final DataMode dataMode;

    public SeeTimelineCardClickListener(SeeTimelineCard card, DataMode dataMode) {
        super();
        this.card = card;
        this.dataMode = dataMode;
    }

    @Override
    public final void onClick(View view) {
        SeeTimelineCard.onDetailsClick(this.card, this.dataMode, view);
    }
}
