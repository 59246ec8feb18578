/*
 * Keeps a card and a context from construction and passes both, with the clicked view, to
 * LocationDisconnectedCard.onAddTimeClick on every click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

public final class LocationDisconnectedClickListener2 implements View.OnClickListener {
    public final LocationDisconnectedCard card;
    public final Context context;

    public LocationDisconnectedClickListener2(LocationDisconnectedCard card, Context context) {
        this.card = card;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        LocationDisconnectedCard.onAddTimeClick(this.card, this.context, view);
    }
}
