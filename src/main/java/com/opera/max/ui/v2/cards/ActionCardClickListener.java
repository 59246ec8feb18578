/*
 * Adapts a view click into a call to ActionCard.onToggle, passing the card captured at
 * construction along with the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ActionCardClickListener implements View.OnClickListener {
    public final ActionCard card;

    public ActionCardClickListener(ActionCard actionCard) {
        this.card = actionCard;
    }

    @Override
    public final void onClick(View view) {
        ActionCard.onToggle(this.card, view);
    }
}
