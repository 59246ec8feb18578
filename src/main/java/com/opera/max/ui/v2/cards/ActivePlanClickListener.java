/*
 * Passes its bound card and the clicked view to ActivePlanCard.onPlanClickedFor on every click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ActivePlanClickListener implements View.OnClickListener {
    public final ActivePlanCard card;

    public ActivePlanClickListener(ActivePlanCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        ActivePlanCard.onPlanClickedFor(this.card, view);
    }
}
