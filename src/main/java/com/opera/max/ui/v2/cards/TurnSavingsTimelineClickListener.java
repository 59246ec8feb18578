/*
 * Click listener that carries a card and a DataMode fixed at construction and passes both, with
 * the clicked view, to TurnSavingsCard.onDataModeTurnOnClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.ui.v2.timeline.DataMode;

public final class TurnSavingsTimelineClickListener
implements View.OnClickListener {
    public final TurnSavingsCard card;
    public final DataMode timeline;

    public TurnSavingsTimelineClickListener(TurnSavingsCard card, DataMode timeline) {
        this.card = card;
        this.timeline = timeline;
    }

    @Override
    public final void onClick(View view) {
        TurnSavingsCard.onDataModeTurnOnClick(this.card, this.timeline, view);
    }
}
