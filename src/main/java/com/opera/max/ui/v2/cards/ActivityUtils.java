/*
 * Click listener that stores a HurrayCard, a data mode and a position, and passes each click, with
 * the clicked view, to HurrayCard.handleCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.ui.v2.timeline.DataMode;

public final class ActivityUtils implements View.OnClickListener {
    public final HurrayCard card;
    public final DataMode dataMode;
    public final int position;

    public ActivityUtils(HurrayCard card, DataMode dataMode, int position) {
        super();
        this.card = card;
        this.dataMode = dataMode;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        HurrayCard.handleCardClick(this.card, this.dataMode, this.position, view);
    }
}
