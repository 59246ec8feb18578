/*
 * Forwards each click, with the clicked view, to TurnSavingsCard.onTurnOnClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class TurnSavingsClickListener
implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        TurnSavingsCard.onTurnOnClick(view);
    }
}
