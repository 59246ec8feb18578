/*
 * Adapts View.OnClickListener to the static SeeTimelineCard.onCloseClick, passing the card fixed
 * at construction together with the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

// Обработчик нажатия, передающий клик карточке SeeTimelineCard.
public final class SeeTimelineClickListener implements View.OnClickListener {
    public final SeeTimelineCard card;

    public SeeTimelineClickListener(SeeTimelineCard seeTimelineCard) {
        this.card = seeTimelineCard;
    }

    @Override
    public final void onClick(View view) {
        SeeTimelineCard.onCloseClick(this.card, view);
    }
}
