package com.opera.max.ui.v2.cards;

import android.view.View;

public final class NotificationOptInClickListener implements View.OnClickListener {
    public final NotificationOptInCard card;

    public NotificationOptInClickListener(NotificationOptInCard notificationOptInCard) {
        this.card = notificationOptInCard;
    }

    @Override
    public final void onClick(View v) {
        // Both the card and the clicked view reach handleOptInClick; neither is null-checked here.
        NotificationOptInCard.handleOptInClick(this.card, v);
    }
}
